package unnamed;

/**
 * Formats list item numbers as capital letters (1 is A, 27 is AA) or capital Roman numerals (4 is
 * IV). Callers lowercase the result for the lowercase styles.
 */
final class ListNumberFormat {

    private static final int[] romanValues = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
    private static final String[] romanDigits = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

    private ListNumberFormat() { }

    static String toLetters(int number) {
        StringBuilder builder = new StringBuilder();
        while (number > 0) {
            number--;
            builder.insert(0, (char) ('A' + number % 26));
            number /= 26;
        }
        return builder.toString();
    }

    static String toRoman(int number) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < romanValues.length; i++) {
            while (number >= romanValues[i]) {
                builder.append(romanDigits[i]);
                number -= romanValues[i];
            }
        }
        return builder.toString();
    }
}
