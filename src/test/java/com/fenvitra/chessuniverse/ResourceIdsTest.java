/*
 * Checks by reflection that every id in both R classes fits one app resource table: the top byte
 * is 0x7f, each type name pairs with exactly one type byte in both directions, and no id repeats.
 */
package com.fenvitra.chessuniverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class ResourceIdsTest {
  @Test
  public void bothClassesFitOneResourceTable() throws IllegalAccessException {
    Map<String, Integer> typeBytes = new HashMap<>();
    Map<Integer, String> typeNames = new HashMap<>();
    Map<Integer, String> names = new HashMap<>();
    for (Class<?> r : new Class<?>[] {com.qualarel.unity.R.class, io.bidmachine.rendering.R.class}) {
      for (Class<?> type : r.getDeclaredClasses()) {
        String typeName = type.getSimpleName();
        for (Field field : type.getDeclaredFields()) {
          int id = field.getInt(null);
          String name = type.getName() + "." + field.getName();
          assertEquals(name, 0x7f, id >>> 24);
          int typeByte = (id >>> 16) & 0xff;
          // The first byte seen for a type name is stored and returned, so a later layout id with
          // byte 0x0c after an earlier 0x0b fails.
          assertEquals(name, typeBytes.computeIfAbsent(typeName, t -> typeByte), Integer.valueOf(typeByte));
          assertEquals(name, typeNames.computeIfAbsent(typeByte, b -> typeName), typeName);
          // put returns the earlier name when an id repeats, so a duplicate fails with both names
          // in view.
          assertNull(name + " shares its id", names.put(id, name));
        }
      }
    }
  }
}
