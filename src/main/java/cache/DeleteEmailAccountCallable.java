/*
 * Deletes one email account by id when run as a Callable. It returns true only when at least one
 * row was removed. Database errors are logged and yield false instead of propagating.
 */
package cache;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.cymelia.mobileprint.email.EmailAccount;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class DeleteEmailAccountCallable implements Callable<Boolean> {

    private static String TAG = FPReflect.getSimpleName(DeleteEmailAccountCallable.class);
    private CacheDbHelper dbHelper;
    private int id;

    /**
     * The helper is only held here and is not used until call runs.
     */
    public DeleteEmailAccountCallable(int id,CacheDbHelper dbHelper) {
        this.dbHelper = dbHelper;
        this.id = id;
    }


    @Override
    public Boolean call() throws Exception {
        boolean success = false;
        try {
            Dao<EmailAccount,Integer> emailDao = dbHelper.getEmailAccountDao();
            DeleteBuilder<EmailAccount,Integer> deleteBuilder = emailDao.deleteBuilder();
            // An in clause over the single id, which matches the same rows as an equality test.
            deleteBuilder.where().in("id",id);

            int count = emailDao.delete(deleteBuilder.prepare());
            if(count > 0){
                success = true;
            }

        } catch (SQLException e) {
            Logger.e(TAG,"Exception - ",e);
        }
        return success;
    }
}
