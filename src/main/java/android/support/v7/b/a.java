/*
 * Holds one constant array of eleven int values, read by index.
 */
package android.support.v7.b;

public final class a {
   public static final int[] a = new int[]{2130772178, 2130772179, 2130772180, 2130772181, 2130772182, 2130772183, 2130772184, 2130772185, 2130772186, 2130772187, 2130772188};
}
