package com.jalrafen.sdk.memobox;

/**
 * Login manager.
 */
public class LoginManager {
}
