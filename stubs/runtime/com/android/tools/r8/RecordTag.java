package com.android.tools.r8;

/**
 * Stand-in for the Android toolchain's record base class (no registry serves it): the classes that
 * extend it write their own equals, hashCode and toString, so it needs no members.
 */
public abstract class RecordTag {
}
