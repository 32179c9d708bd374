/*
 * Checks the release build constants against fixed values, and checks that the application id
 * equals the name of the package holding BuildConfig.
 */
package com.fenvitra.chessuniverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BuildConfigTest {
  @Test
  public void identityHoldsTogether() {
    assertEquals(BuildConfig.class.getPackage().getName(), BuildConfig.APPLICATION_ID);
    assertEquals("release", BuildConfig.BUILD_TYPE);
    assertFalse(BuildConfig.DEBUG);
    assertEquals("1.20.0", BuildConfig.VERSION_NAME);
    assertEquals(1032, BuildConfig.VERSION_CODE);
  }
}
