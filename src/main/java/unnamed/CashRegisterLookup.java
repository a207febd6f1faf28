package unnamed;

import java.util.Date;

public final class CashRegisterLookup {

    public static Date toDate(DateTimeValue value) {
        return value.toDate();
    }

    /**
     * Pads the code with leading zeros, or keeps its last length characters. For example,
     * ("123", 8) gives 00000123.
     */
    public static String fitLength(String data, int length) {
        if (data.length() >= length)
            return data.substring(data.length() - length);
        StringBuilder result = new StringBuilder();
        while (result.length() + data.length() < length)
            result.append('0');
        return result.append(data).toString();
    }

    /**
     * Replaces the last digit with the check digit of the others: weights 3 and 1 alternate
     * leftwards from the digit before it.
     */
    public static String toEan13(String data) {
        String digits = data.substring(0, data.length() - 1);
        int sum = 0;
        for (int i = 0; i < digits.length(); ++i) {
            int weight = (digits.length() - i) % 2 == 1 ? 3 : 1;
            sum += Character.digit(digits.charAt(i), 10) * weight;
        }
        return digits + (10 - sum % 10) % 10;
    }

    /**
     * The same rule as EAN-13, over 8 digits.
     */
    public static String toEan8(String data) {
        return toEan13(data);
    }

}
