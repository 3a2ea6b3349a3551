package com.jalrafen.sdk.ui.feature.main.more;

/**
 * The "more" tab of a user with pill boxes: the same profile and settings page as the supervisor's.
 */
public class SettingFragment extends AdminMoreFragment {
}
