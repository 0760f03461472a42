/*
 * Maps the one-character quotation state codes kept in stav to constants with display labels, with
 * UNKNOWN as the fallback for any code that matches nothing.
 */
package tangram.server.quotation;

public enum QuotationStav {
    OTVORENA("0","Otvorená"),
    UZAVRETA("A", "Uzavretá"),
    AKCEPTOVANA("B","Akceptovaná"),
    ZAMIETNUTA("C","Zamietnutá"),
    ZRUSENA("D","Zrušená"),
    UNKNOWN("-", "Unknown");


    public final String code;
    public final String label;

    QuotationStav(String code, String label){
        this.code = code;
        this.label = label;
    }


    /**
     * Linear scan over values(); a null code matches nothing and returns UNKNOWN, as does '-'.
     */
    public static QuotationStav findStavByCode(String code)
    {
        for(QuotationStav e : values()) {
            if(e.code.equals(code)) {
                return e;
            }
        }
        return QuotationStav.UNKNOWN;
    }

}
