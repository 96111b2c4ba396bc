/*
 * Spells integers and clock times as Japanese kanji text for speech. number splits the absolute
 * value into base-10,000 groups, starting from the lowest. It spells each non-zero group with
 * smallNumber, adds 万, 億, 兆 or 京 according to the group's index, and prefixes マイナス for negatives.
 */
package jp.norvevio.pids.companion.announcer;

import java.math.BigInteger;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

final class JapaneseSpeechFormatter {
    private static final String[] DIGITS = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    private static final String[] LARGE_UNITS = {"", "万", "億", "兆", "京"};
    private JapaneseSpeechFormatter() {}

    static String time(long epochMillis, ZoneId zoneId) {
        ZonedDateTime value = Instant.ofEpochMilli(epochMillis).atZone(zoneId);
        // The hour is always spoken and the minutes only when non-zero: 9:00 gives 九時, 9:05 gives
        // 九時五分, and midnight gives 零時.
        StringBuilder builder = new StringBuilder(number(value.getHour())).append('時');
        if (value.getMinute() != 0) builder.append(number(value.getMinute())).append('分');
        return builder.toString();
    }

    static String number(long number) {
        if (number == 0L) return "零";
        boolean negative = number < 0L;
        // Using BigInteger lets Long.MIN_VALUE be negated without overflow.
        BigInteger remaining = BigInteger.valueOf(number).abs();
        BigInteger tenThousand = BigInteger.valueOf(10_000L);
        StringBuilder output = new StringBuilder();
        int unit = 0;
        while (remaining.signum() > 0) {
            BigInteger[] division = remaining.divideAndRemainder(tenThousand);
            int group = division[1].intValueExact();
            // Zero groups add nothing. For example, 100000000 gives just 一億, and 12345 splits into
            // 2345 and 1, giving 一万二千三百四十五.
            if (group != 0) {
                if (unit >= LARGE_UNITS.length) return Long.toString(number);
                output.insert(0, smallNumber(group) + LARGE_UNITS[unit]);
            }
            remaining = division[0];
            unit++;
        }
        return negative ? "マイナス" + output : output.toString();
    }

    private static String smallNumber(int value) {
        StringBuilder output = new StringBuilder();
        int thousands = value / 1_000, hundreds = value / 100 % 10, tens = value / 10 % 10, ones = value % 10;
        // A leading one is dropped before 千, 百 and 十 but kept in the ones place, so 1111 becomes
        // 千百十一 and 1 becomes 一.
        if (thousands > 0) output.append(thousands == 1 ? "" : DIGITS[thousands]).append('千');
        if (hundreds > 0) output.append(hundreds == 1 ? "" : DIGITS[hundreds]).append('百');
        if (tens > 0) output.append(tens == 1 ? "" : DIGITS[tens]).append('十');
        if (ones > 0) output.append(DIGITS[ones]);
        return output.toString();
    }
}
