/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package com.jalrafen.sdk.ui.widget;

public class AlarmAddSetPills
{
}
