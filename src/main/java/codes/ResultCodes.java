/*
 * Holds five fixed integer codes as public constants for other classes to compare against, with no
 * behaviour of its own.
 */
package codes;

public final class ResultCodes {

    public static final int FIRST_CODE = 1559039247;
    public static final int SECOND_CODE = -166694473;
    public static final int THIRD_CODE = -29195967;
    public static final int FOURTH_CODE = -281707936;
    public static final int FIFTH_CODE = 982155676;

}
