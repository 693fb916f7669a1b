package com.bytedance.flutter.vessel.support;

/**
 * The base of Vessel's page fragments.
 */
public class Fragment extends androidx.fragment.app.Fragment {
}
