/*
 * The company card read from a tachograph card: company name, card number and expiry date. The
 * numbers of the company cards registered with the Add button are the known ones.
 */
package IxteNix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CompanyCard {
    private static final Set<String> known = ConcurrentHashMap.newKeySet();
    private final String companyName;
    private final String cardNumber;
    private final long cardExpiryDate;

    CompanyCard(String companyName, String cardNumber, long cardExpiryDate) {
        this.companyName = companyName;
        this.cardNumber = cardNumber;
        this.cardExpiryDate = cardExpiryDate;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Milliseconds since 1970.
     */
    public long getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getCardExpiryDateString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(cardExpiryDate));
    }

    boolean isKnown() {
        return known.contains(cardNumber);
    }

    void setKnown() {
        known.add(cardNumber);
    }
}
