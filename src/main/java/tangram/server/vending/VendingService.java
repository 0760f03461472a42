/*
 * Reads vending cards with their available credit and writes purchase transactions through the
 * injected DB helper. findCardById joins a card to its employee, totals that employee's
 * transactions for today and for the current month, and clamps the result into one credit figure.
 * insertTransaction finds the card's employee, draws a number from FO_TRANS_SEQ and inserts a
 * FO_TRANS row.
 */
package tangram.server.vending;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tangram.lib.Num;
import tangram.lib.data.DataBuffer;
import tangram.lib.spring.DB;

@Service
public class VendingService {

    @Autowired
    private DB db;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final String TABLE_CARDS = "FO_KARTY";
    private final String TABLE_TRANS = "FO_TRANS";
    private final String TABLE_ZAM = "FO_ZAM";



    public VendingModel.VendingCard findCardById(String cardId) {

        // The employee row must exist, and its optional datumz and datumk must bracket today.
        // dennypredaj totals today's sales as positive values and stav totals the month's signed
        // Suma. Both skip rows with a non-null Storno and are null when no rows match.
        String select = """
                SELECT K.evid, K.osc, K.popis,
                    O.Meno, O.str, O.publicmsg, O.kartatyp, O.limtd, O.limtm,
                    (SELECT sum(0-Suma) as kredit FROM FO_TRANS WHERE Datum = trunc(sysdate) and Storno is null and Osc=K.osc) as dennypredaj,
                    (SELECT sum(Suma) as kredit FROM FO_TRANS WHERE Datum >= trunc(sysdate,'MM') and Storno is null and Osc=K.osc) as stav
                FROM FO_KARTY K
                LEFT JOIN FO_ZAM O ON (K.osc=O.xx)
                WHERE K.xx=? and (O.xx is not null) and (O.datumz is null or O.datumz <= trunc(sysdate)) and (O.datumk is null or O.datumk >= trunc(sysdate))
                """;

        DataBuffer data = db.queryFirstSelect(select, cardId);
        if (data == null) return null;

        VendingModel.VendingCard card = new VendingModel.VendingCard();
        card.id = cardId;
        card.printedId = data.getString("evid");
        card.customerId = data.getString("osc");
        card.popis = data.getString("popis");
        card.meno = data.getString("meno");
        card.stredisko = data.getString("str");
        card.publicMsg = data.getString("publicmsg");

        String kartatyp = data.getString("kartatyp");
        BigDecimal limtd = data.getBigDecimal("limtd"); // daily limit
        BigDecimal limtm = data.getBigDecimal("limtm"); // monthly limit
        BigDecimal dennypredaj = data.getBigDecimal("dennypredaj");
        BigDecimal stav = data.getBigDecimal("stav");

        // Remaining daily allowance: a limit of 10.00 with 3.40 sold today leaves 6.60.
        BigDecimal dkr = Num.sub(limtd, dennypredaj); // max denny limit
        BigDecimal mkr; // max mesacny limit
        // Type K adds the signed monthly total to the monthly limit, so 50.00 plus -45.00 leaves
        // 5.00. Type D uses the signed total alone, and any other type gets zero. A null kartatyp
        // makes this switch throw NullPointerException.
        switch (kartatyp) {
            case "K" -> mkr = Num.add(limtm, stav);
            case "D" -> mkr = stav;
            default -> mkr = BigDecimal.ZERO;
        }

        // Continuing the examples, min(6.60, 5.00) gives 5.00, and a negative result such as -2.00
        // is raised to zero.
        card.kredit = Num.max(Num.min(dkr, mkr), BigDecimal.ZERO);

        logger.debug("CARD %s/%s (%s %s) maxd=%.2f maxm=%.2f d=%.2f m=%.2f -> %.2f".formatted(cardId, kartatyp, card.customerId, card.meno, limtd, limtm, dennypredaj, stav, card.kredit));

        return card;
    }



    /**
     * Resolves the card's employee number, then that employee's FO_ZAM row. It then draws the next
     * sequence value as ten zero-padded digits (123 becomes 0000000123), which serves as both the
     * row key and the returned number.
     */
    public String insertTransaction(VendingModel.VendingTransaction input) {

        // Zistit osc pre kartu
        String osc = db.selectString(TABLE_CARDS, "osc", input.cardId);

        // Zistit dalsie udaje pre zamestnanca
        DataBuffer zam = db.queryFirstTable(TABLE_ZAM, osc);

        // Vygenerovat ID novej transakcie (cislo dokladu)
        String transactionId = db.selectString("SELECT to_char(FO_TRANS_SEQ.NEXTVAL,'FM0000000000') FROM DUAL", "XXX");

        // Vlozit novu transakciu
        VendingModel.FO_TRANS trans = new VendingModel.FO_TRANS();
        trans.xx = transactionId;
        trans.device = input.device;
        // setSuma fills suma, nsuma and dsuma together, keeping their signs consistent.
        trans.setSuma(input.amount);
        trans.karta = input.cardId;
        trans.popis = input.comment;
        trans.osc = osc;
        // The employee's str is copied onto the transaction from the FO_ZAM row read above.
        trans.str = zam.getString("str");
        db.insert(trans);

        return transactionId;
    }

}
