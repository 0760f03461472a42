package tangram.lib;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Null-safe arithmetic and rounding of BigDecimal values.
 */
public class Num {


    /**
     * Utility class.
     */
    private Num() {
    }


    /**
     * Multiplication, a.multiply(b). Null-safe.
     */
    public static BigDecimal mul(BigDecimal a, BigDecimal b) {
        // A null factor gives zero, unlike add and sub, which treat a null operand as absent.
        return ((a == null) || (b == null)) ? BigDecimal.ZERO : a.multiply(b);
    }


    /**
     * mul() + round()
     */
    public static BigDecimal mul(BigDecimal a, BigDecimal b, int decimals) {
        return round(mul(a, b), decimals);
    }


    /**
     * a.add(b). Null-safe.
     */
    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        if (a == null && b == null) return BigDecimal.ZERO;
        if (a == null) return b;
        if (b == null) return a;
        return a.add(b);
    }


    /**
     * a.subtract(b). Null-safe.
     */
    public static BigDecimal sub(BigDecimal a, BigDecimal b) {
        if (a == null && b == null) return BigDecimal.ZERO;
        // With a null minuend the result is the negated subtrahend, e.g. sub(null, 5) = -5.
        if (a == null) return b.negate();
        if (b == null) return a;
        return a.subtract(b);
    }


    /**
     * a.divide(b) to 16 decimals with HALF_UP. Null-safe.
     */
    public static BigDecimal div(BigDecimal a, BigDecimal b) {
        // A zero or null divisor returns zero instead of throwing ArithmeticException; 16 decimals
        // keeps quotients such as 1/3 from failing as non-terminating.
        return ((a == null) || (b == null) || (b.signum() == 0)) ? BigDecimal.ZERO : a.divide(b, 16, RoundingMode.HALF_UP);
    }


    /**
     * div() + round()
     */
    public static BigDecimal div(BigDecimal a, BigDecimal b, int decimals) {
        // The division is rounded twice, first to 16 decimals and then to the requested scale.
        return round(div(a, b), decimals);
    }


    /**
     * a.divideToIntegralValue(b). Null-safe.
     */
    public static BigDecimal divInt(BigDecimal a, BigDecimal b) {
        return ((a == null) || (b == null) || (b.signum() == 0)) ? BigDecimal.ZERO : a.divideToIntegralValue(b);
    }


    /**
     * a.remainder(b). Null-safe.
     */
    public static BigDecimal mod(BigDecimal a, BigDecimal b) {
        if (a == null) return BigDecimal.ZERO;
        // A zero or null divisor returns the dividend unchanged, not zero.
        if (isNullOrZero(b)) return a;
        return a.remainder(b);
    }


    /**
     * BigDecimal: round to N fix decimals. 2.5 -> 3 round UP, 2.4 -> 2 (down). Null-safe.
     */
    public static BigDecimal round(BigDecimal value, int decimals) {
        // setScale also pads: round(2.5, 2) gives 2.50, and a negative decimals rounds to tens,
        // hundreds and so on.
        return (value != null) ? value.setScale(decimals, RoundingMode.HALF_UP) : BigDecimal.ZERO;
    }

    public static boolean isNullOrZero(BigDecimal value) {
        return (value == null) || value.signum() == 0;
    }

    public static BigDecimal max(BigDecimal a, BigDecimal b) {
        if (a != null && b != null) return a.max(b);
        if (a != null) return a;
        if (b != null) return b;
        return BigDecimal.ZERO;
    }

    public static BigDecimal min(BigDecimal a, BigDecimal b) {
        // If either value is null the result is zero, not the other value as in max; min(null, -3)
        // gives 0.
        return ((a == null) || (b == null)) ? BigDecimal.ZERO : a.min(b);
    }

    public static BigDecimal negate(BigDecimal value) {
        // Goes through sub so that null gives zero.
        return sub(BigDecimal.ZERO, value);
    }

    /**
     Cena s DPH (napr. 120 s DPH 20%) prerata na cenu bez DPH (100)
     @param cenaSDph     cena s DPH
     @param sadzba       sadzba dph (20% = 20.00)
     @param decimals     pocet desatinnych miest
     @return             cena bez DPH
     */
    public static BigDecimal cenaMinusDph(BigDecimal cenaSDph, BigDecimal sadzba, int decimals) {
        if (cenaSDph == null) return BigDecimal.ZERO;
        if (isNullOrZero(sadzba)) return cenaSDph;
        //* divide cena s DPH by 20.00 -> 1.20  (priklad: 120.00 / 1.20 = 100)
        BigDecimal delitel = sadzba.movePointLeft(2).add(BigDecimal.ONE);
        return div(cenaSDph, delitel, decimals);
    }

    /**
     Cena bez DPH (napr. 100 s DPH 20%) prepocita na cenu s DPH (120)
     @param cenaBezDph   cena bez DPH
     @param sadzba       sadzba dph (20% = 20.00)
     @param decimals     pocet desatinnych miest
     @return             cena s DPH
     */
    public static BigDecimal cenaPlusDph(BigDecimal cenaBezDph, BigDecimal sadzba, int decimals) {
        if (cenaBezDph == null) return BigDecimal.ZERO;
        if (isNullOrZero(sadzba)) return cenaBezDph;
        BigDecimal miera = sadzba.movePointLeft(2).add(BigDecimal.ONE);
        return mul(cenaBezDph, miera, decimals);
    }

    /**
     Vypocita dph zhora  (priklad: cena s DPH=120.00 a sadzba=20.00, vysledok je 20).
     @param cenaSDph     cena s DPH
     @param sadzba       sadzba dph (20% = 20.00)
     @param decimals     pocet desatinnych miest
     @return             dph
     */
    public static BigDecimal calcDphZhora(BigDecimal cenaSDph, BigDecimal sadzba, int decimals) {
        if (isNullOrZero(cenaSDph) || isNullOrZero(sadzba)) return BigDecimal.ZERO;
        // The VAT is the gross minus the rounded net, so net plus VAT always equals the gross
        // exactly: 100.00 gross at 20 gives 83.33 net and 16.67 VAT.
        BigDecimal cenaBDph = cenaMinusDph(cenaSDph, sadzba, decimals);
        return sub(cenaSDph, cenaBDph);
    }

}
