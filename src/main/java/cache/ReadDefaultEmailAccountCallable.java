/*
 * Narrows the account loading of EmailAccountsLoader to accounts flagged as default, by overriding
 * getAccounts to query the email account table through the helper also passed to the superclass.
 */
package cache;

import com.valmelix.FPReflect;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.cymelia.mobileprint.EmailAccountsLoader;
import com.cymelia.mobileprint.email.EmailAccount;

import java.sql.SQLException;
import java.util.List;

public class ReadDefaultEmailAccountCallable extends EmailAccountsLoader {
    private static final String TAG = FPReflect.getSimpleName(EmailAccountsLoader.class);
    private CacheDbHelper dbHelper = null;
    public ReadDefaultEmailAccountCallable(CacheDbHelper dbh, String key) {
        super(dbh, key);
        // The helper is kept in this class's own field so getAccounts can reach the email account
        // DAO.
        dbHelper = dbh;
    }

    @Override
    protected List<EmailAccount> getAccounts() throws SQLException {
        // get only the accounts that the user set as their default
        Dao<EmailAccount, Integer> emailAccountDao = dbHelper.getEmailAccountDao();
        QueryBuilder<EmailAccount, Integer> builder = emailAccountDao.queryBuilder();
        // An IN with the single value true works as an equality test, leaving out rows that are
        // false.
        builder.where().in("default_account", Boolean.valueOf(true));
        return emailAccountDao.query(builder.prepare());
    }
}
