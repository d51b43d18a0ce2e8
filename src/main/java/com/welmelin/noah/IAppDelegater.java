package com.welmelin.noah;

/**
 * No-op base of the app delegate that MainActivity drives; the hooks are IPublisherDelegater's.
 */
public class IAppDelegater extends IPublisherDelegater {
}
