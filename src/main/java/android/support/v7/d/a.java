/*
 * Holds one constant array of five int values, read by index.
 */
package android.support.v7.d;

public final class a {
   public static final int[] a = new int[]{16842948, 2130772174, 2130772175, 2130772176, 2130772177};
}
