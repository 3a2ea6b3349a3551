package com.evrodor.dingbox;

/**
 * JUnit category of the tests whose JVM works in / as an Android app's process does (pom.xml runs
 * them in a surefire execution of their own).
 */
public interface RunsInRootDir {
}
