/*
 * Supplies a list of strings; MemoSDKConfigs carries it as the drugs provider.
 */
package com.jalrafen.sdk.core.sdk;

import java.util.List;

public interface IDrugsProvider {

    List<String> provideDrugs();

}
