/*
 * Opens and versions the SQLite cache database through ORMLite, creates its tables and the
 * triggers that keep the link tables in step, and hands out one cached DAO per entity. Static
 * store methods upsert entities by a business key. They look up an existing row, copy its primary
 * key onto the incoming object and update it, or insert when no row is found. Query rows record a
 * lookup by key, and the three ref tables link queries to jobs, devices and sites. Triggers delete
 * those links when either side is deleted, and they trim the query table after each insert. The
 * DAO getters and getLastestQuery throw SQLException; the other database methods log it and
 * return.
 */
package cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valmelix.FPReflect;
import com.valmelix.logger.Logger;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.cymelia.mobileprint.R;
import com.cymelia.mobileprint.email.EmailAccount;
import com.cymelia.mobileprint.models.devices.Device;
import com.cymelia.mobileprint.models.jobs.Job;
import com.cymelia.mobileprint.models.jobs.JobPart;
import com.cymelia.mobileprint.models.jobs.PrintedJob;
import com.cymelia.mobileprint.models.localdevices.LocalDevice;
import com.cymelia.mobileprint.models.site.Site;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CacheDbHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = FPReflect.getSimpleName(CacheDbHelper.class);
    private static final String dbName = "cache";
    /**
     * Schema version passed to the open helper. Raising it makes the platform call onUpgrade with
     * the stored version as oldVer.
     */
    private static final int dbVersion = 20;
    /**
     * Upper bound on the id gap that the trim trigger below keeps.
     */
    private static final int MAX_QUERY_COUNT = 100;

    /**
     * After each insert into query, deletes rows whose id is more than MAX_QUERY_COUNT below the
     * new id. For example, inserting id 250 deletes ids up to 149 and keeps 150 through 250. Those
     * deletes in turn fire the three query delete triggers, which remove the matching link rows.
     */
    private static final String TRIM_QUERY_TRIGGER = "create trigger trim_queries after insert on query " +
            "begin delete from query where id<new.id-" + MAX_QUERY_COUNT + "; end;";
    /**
     * This trigger and the next two run when a device, job or site row is deleted and remove the
     * link rows pointing at it. The job trigger also removes that job's rows in job_parts. The
     * site trigger keys on old._id, while the others use old.id.
     */
    private static final String DELETE_DEVICE_TRIGGER = "create trigger delete_d2q_ref after delete on devices " +
            "begin delete from devicequeryref where dev_id=old.id; end;";
    private static final String DELETE_JOB_TRIGGER = "create trigger delete_j2q_ref after delete on jobs " +
            "begin delete from jobqueryref where job_id=old.id;  delete from job_parts where job_id=old.id;  end;";
    private static final String DELETE_SITE_TRIGGER = "create trigger delete_s2q_ref after delete on sites " +
            "begin delete from sitequeryref where site_id=old._id; end;";

    /**
     * These three triggers remove the link rows of a deleted query from each ref table, including
     * queries removed by the trim trigger.
     */
    private static final String DELETE_DEVICEQ_TRIGGER = "create trigger delete_dev_q_ref after delete on query " +
            "begin delete from devicequeryref where query_id=old.id; end;";
    private static final String DELETE_JOBQ_TRIGGER = "create trigger delete_job_q_ref after delete on query " +
            "begin delete from jobqueryref where query_id=old.id; end;";
    private static final String DELETE_SITEQ_TRIGGER = "create trigger delete_site_q_ref after delete on query " +
            "begin delete from sitequeryref where query_id=old.id; end;";


    /**
     * Each DAO field stays null until its getter first runs, and is then reused.
     */
    private Dao<Query, Integer> queryDao = null;
    private Dao<Device, Integer> deviceDao = null;
    private Dao<LocalDevice, Integer> localDevDao = null;
    private Dao<PrintedJob, Integer> printedJobDao = null;
    private Dao<Site, Integer> siteDao = null;
    private Dao<Job, Integer> jobDao = null;
    private Dao<JobPart, String> jobPartDao = null;
    private Dao<JobQueryRef, Integer> jobQDao = null;
    private Dao<DeviceQueryRef, Integer> devQDao = null;
    private Dao<SiteQueryRef, Integer> siteQDao = null;
    private Dao<EmailAccount, Integer> emailAccountDao = null;


    /**
     * R.raw.ormlite_config is the table configuration resource handed to ORMLite; the database
     * file is named cache.
     */
    public CacheDbHelper(Context context) {
        super(context, dbName, null, dbVersion, R.raw.ormlite_config);
    }

    /**
     * Runs only when the database does not exist yet. Tables are created before the triggers
     * because each CREATE TRIGGER names the table it attaches to. Everything shares one try, so
     * any failure skips the remaining steps and is only logged.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource cs) {
        try {
            TableUtils.createTable(cs, com.cymelia.mobileprint.models.jobs.Job.class);
            TableUtils.createTable(cs, JobPart.class);
            TableUtils.createTable(cs, Query.class);
            TableUtils.createTable(cs, JobQueryRef.class);
            TableUtils.createTable(cs, Device.class);
            TableUtils.createTable(cs, DeviceQueryRef.class);
            TableUtils.createTable(cs, EmailAccount.class);
            TableUtils.createTable(cs, Site.class);
            TableUtils.createTable(cs, SiteQueryRef.class);
            TableUtils.createTable(cs, LocalDevice.class);
            TableUtils.createTable(cs, PrintedJob.class);

            db.execSQL(DELETE_JOB_TRIGGER);
            db.execSQL(DELETE_DEVICE_TRIGGER);
            db.execSQL(DELETE_SITE_TRIGGER);

            db.execSQL(DELETE_JOBQ_TRIGGER);
            db.execSQL(DELETE_DEVICEQ_TRIGGER);
            db.execSQL(DELETE_SITEQ_TRIGGER);

            db.execSQL(TRIM_QUERY_TRIGGER);

        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - Unable to create datbases", ex);
        }
    }

    /**
     * For any version change, the LocalDevice and PrintedJob tables are created if missing. Old
     * versions 18 to 20 then get port, resourcePath and serviceName columns added to both device
     * tables; other versions get nothing more. Each ALTER goes through addColumn, which logs its
     * own failure, so a column that already exists does not stop the rest.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource cs, int oldVer, int newVer) {
        try {
            if (oldVer != newVer) {
                TableUtils.createTableIfNotExists(cs, LocalDevice.class);
                TableUtils.createTableIfNotExists(cs, PrintedJob.class);
            }
            switch (oldVer) {
                case 18:
                case 19:
                case 20:
                    Dao<LocalDevice, Integer> localDeviceDao = getLocalDeviceDao();
                    addColumn(localDeviceDao, "ALTER TABLE 'localdevices' ADD COLUMN port INTEGER;");
                    addColumn(localDeviceDao, "ALTER TABLE 'localdevices' ADD COLUMN resourcePath VARCHAR;");
                    addColumn(localDeviceDao, "ALTER TABLE 'localdevices' ADD COLUMN serviceName VARCHAR;");

                    Dao<Device, Integer> deviceDao = getDeviceDao();
                    addColumn(deviceDao, "ALTER TABLE 'devices' ADD COLUMN port INTEGER;");
                    addColumn(deviceDao, "ALTER TABLE 'devices' ADD COLUMN resourcePath VARCHAR;");
                    addColumn(deviceDao, "ALTER TABLE 'devices' ADD COLUMN serviceName VARCHAR;");
                    break;
                default:
                    break;
            }
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - Unable to upgrade database from version " + oldVer + " to new " + newVer, ex);
        }

    }

    /**
     * Runs one raw statement and swallows its SQLException, so one failing ALTER (SQLite rejects a
     * duplicate column name) does not abort the others.
     */
    private static void addColumn(Dao<?, ?> dao, String sql) {
        try {
            dao.executeRaw(sql);
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - Unable to run upgrade statement: " + sql, ex);
        }
    }

    /**
     * Every getter below follows the same pattern. The DAO from getDao is stored in its field on
     * the first call and returned on later calls. If building it throws, the field stays null and
     * the next call tries again.
     */
    public Dao<Query, Integer> getQueryDao() throws SQLException {
        if (queryDao == null) {
            queryDao = getDao(Query.class);
        }
        return queryDao;
    }

    public Dao<Device, Integer> getDeviceDao() throws SQLException {
        if (deviceDao == null) {
            deviceDao = getDao(Device.class);
        }
        return deviceDao;
    }

    public Dao<LocalDevice, Integer> getLocalDeviceDao() throws SQLException {
        if (localDevDao == null) {
            localDevDao = getDao(LocalDevice.class);
        }
        return localDevDao;
    }
    public Dao<PrintedJob, Integer> getPrintedJobDao() throws SQLException {
        if (printedJobDao == null) {
            printedJobDao = getDao(PrintedJob.class);
        }
        return printedJobDao;
    }

    public Dao<Site, Integer> getSiteDao() throws SQLException {
        if (siteDao == null) {
            siteDao = getDao(Site.class);
        }
        return siteDao;
    }

    public Dao<Job, Integer> getJobDao() throws SQLException {
        if (jobDao == null) {
            jobDao = getDao(Job.class);
        }
        return jobDao;
    }

    public Dao<EmailAccount, Integer> getEmailAccountDao() throws SQLException {
        if (emailAccountDao == null) {
            emailAccountDao = getDao(EmailAccount.class);
        }
        return emailAccountDao;
    }

    public Dao<JobPart, String> getJobPartDao() throws SQLException {
        if (jobPartDao == null) {
            jobPartDao = getDao(JobPart.class);
        }
        return jobPartDao;
    }

    public Dao<JobQueryRef, Integer> getJobQueryDao() throws SQLException {
        if (jobQDao == null) {
            jobQDao = getDao(JobQueryRef.class);
        }
        return jobQDao;
    }

    public Dao<DeviceQueryRef, Integer> getDeviceQueryDao() throws SQLException {
        if (devQDao == null) {
            devQDao = getDao(DeviceQueryRef.class);
        }
        return devQDao;
    }

    public Dao<SiteQueryRef, Integer> getSiteQueryDao() throws SQLException {
        if (siteQDao == null) {
            siteQDao = getDao(SiteQueryRef.class);
        }
        return siteQDao;
    }

    /**
     * Finds the newest query row for key by ordering on timestamp descending and taking the first
     * result. Only the id column is selected, so refresh reloads the full row before it is
     * returned.
     */
    public static Query getLastestQuery(CacheDbHelper dbh, String key) throws SQLException {
        Dao<Query, Integer> qDao = dbh.getQueryDao();
        QueryBuilder<Query, Integer> qb = qDao.queryBuilder();
        qb.selectColumns("id").where().eq("key", key);
        qb.orderBy("timestamp", false);
        PreparedQuery<Query> query = qb.prepare();
        Query q = qDao.queryForFirst(query);
        qDao.refresh(q);
        return q;
    }

    /**
     * Empties nine tables but leaves the LocalDevice and PrintedJob tables untouched. A failing
     * table stops the sequence, so the tables after it keep their rows.
     */
    public void clearTables() {
        ConnectionSource connSrc = getConnectionSource();
        try {
            TableUtils.clearTable(connSrc, com.cymelia.mobileprint.models.jobs.Job.class);
            TableUtils.clearTable(connSrc, JobPart.class);
            TableUtils.clearTable(connSrc, Query.class);
            TableUtils.clearTable(connSrc,JobQueryRef.class);
            TableUtils.clearTable(connSrc, Device.class);
            TableUtils.clearTable(connSrc,DeviceQueryRef.class);
            TableUtils.clearTable(connSrc, EmailAccount.class);
            TableUtils.clearTable(connSrc, Site.class);
            TableUtils.clearTable(connSrc,SiteQueryRef.class);
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - while clearing tables ", ex);
        }
    }

    /**
     * Always inserts a new link row with no duplicate check. The argument is returned even when
     * the insert failed.
     */
    public static JobQueryRef storeJobQueryRef(CacheDbHelper dbh, JobQueryRef jRef) {
        try {
            Dao<JobQueryRef, Integer> jQDao = dbh.getJobQueryDao();
            jQDao.create(jRef);
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - storeJobQueryRef:", ex);
        }
        return jRef;

    }


    /**
     * Reuses a stored query when one matches q: queryForMatching compares the fields set on q, and
     * the first match is returned instead of inserting. Otherwise q is inserted and returned. The
     * result is null only when a database call fails.
     */
    public static Query storeQuery(CacheDbHelper dbh, Query q) {
        Query db = null;
        try {
            Dao<Query, Integer> qDao = dbh.getQueryDao();
            List<Query> query = qDao.queryForMatching(q);
            if (query.isEmpty()) {
                qDao.create(q);
                db = q;
            } else {
                db = query.get(0);
            }
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - storeQuery():", ex);
        }
        return db;
    }

    /**
     * Upserts by the job_id column. For an existing row, clearJobParts is called on the stored
     * copy if it has parts. The row's primary key is then copied onto job, so update rewrites that
     * row instead of adding one. The passed job is returned in every case, including on failure.
     */
    public static Job storeJob(CacheDbHelper dbh, Job job) {
        Job db;
        try {
            Dao<Job, Integer> jobDao = dbh.getJobDao();
            List<Job> jobQuery = jobDao.queryForEq("job_id", job.getJobId());
            if (jobQuery.isEmpty()) {
                jobDao.create(job);
            } else {
                db = jobQuery.get(0);
                if (db.hasJobParts()) {
                    db.clearJobParts();
                }

                job.set_id(db.get_id());
                jobDao.update(job);
            }
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - storeJob():", ex);
        }
        return job;
    }

    /**
     * Upserts by primary key, with queryForId choosing between create and update. Unlike the other
     * store methods, failures are logged at debug level.
     */
    public static void storeJobPart(CacheDbHelper dbh, JobPart part) {
        try {
            Dao<JobPart, String> partDao = dbh.getJobPartDao();
            JobPart db = partDao.queryForId(part.getId());
            if (db == null) {
                partDao.create(part);
            } else {
                partDao.update(part);
            }
        } catch (SQLException ex) {
            Logger.d(TAG, "ERROR - storeJobPart(): ", ex);
        }
    }

    /**
     * Inserts with no duplicate check and returns the argument even on failure. Only the exception
     * message is logged.
     */
    public static DeviceQueryRef storeDeviceQueryRef(CacheDbHelper dbh, DeviceQueryRef devRef) {
        try {
            Dao<DeviceQueryRef, Integer> devDao = dbh.getDeviceQueryDao();
            devDao.create(devRef);
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - storeDeviceQueryRef:" + ex.getLocalizedMessage());
        }
        return devRef;
    }

    /**
     * Same upsert as storeJob, keyed on dev_id but without the job-parts step. Copying the stored
     * primary key onto dev makes update hit the existing row.
     */
    public static Device storeDevice(CacheDbHelper dbh, Device dev) {
        Device db;
        try {
            Dao<Device, Integer> devDao = dbh.getDeviceDao();
            List<Device> devQuery = devDao.queryForEq("dev_id", dev.getDeviceId());
            if (devQuery.isEmpty()) {
                devDao.create(dev);
            } else {
                db = devQuery.get(0);
                dev.set_id(db.get_id());
                devDao.update(dev);
            }
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - storeDevice(): ", ex);
        }
        return dev;
    }

    /**
     * Same dev_id upsert, run against the LocalDevice table.
     */
    public static LocalDevice storeLocalDevice(CacheDbHelper dbh, LocalDevice dev) {
        LocalDevice db;
        try {
            Dao<LocalDevice, Integer> devDao = dbh.getLocalDeviceDao();
            List<LocalDevice> devQuery = devDao.queryForEq("dev_id", dev.getDeviceId());
            if (devQuery.isEmpty()) {
                devDao.create(dev);
            } else {
                db = devQuery.get(0);
                dev.set_id(db.get_id());
                devDao.update(dev);
            }
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - storeDevice(): ", ex);
        }
        return dev;
    }
    /**
     * Upserts by job_id. On a match, the stored jobId, submission date and device name overwrite
     * the incoming values, so only the other fields of job change in the row.
     */
    public static PrintedJob storePrintedJob(CacheDbHelper dbh, PrintedJob job) {
        PrintedJob db;
        try {
            Dao<PrintedJob, Integer> devDao = dbh.getPrintedJobDao();
            List<PrintedJob> devQuery = devDao.queryForEq("job_id", job.getJobId());
            if (devQuery.isEmpty()) {
                devDao.create(job);
            } else {
                db = devQuery.get(0);
                job.set_id(db.get_id());
                job.setJobId(db.getJobId());
                job.setSubmissionDate(db.getSubmissionDate());
                job.setDeviceName(db.getDeviceName());
                devDao.update(job);
            }
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - storeDevice(): ", ex);
        }
        return job;
    }

    /**
     * Inserts a site link row with no duplicate check and returns the argument whatever the
     * outcome.
     */
    public static SiteQueryRef storeSiteQueryRef(CacheDbHelper dbh, SiteQueryRef sRef) {
        try {
            Dao<SiteQueryRef, Integer> sDao = dbh.getSiteQueryDao();
            sDao.create(sRef);
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - storeDeviceQueryRef:" + ex.getLocalizedMessage());
        }
        return sRef;
    }

    /**
     * Upserts by the site_id column, matched against the value from s.getDeviceId().
     */
    public static Site storeSite(CacheDbHelper dbh, Site s) {
        Site db;
        try {
            Dao<Site, Integer> siteDao = dbh.getSiteDao();
            List<Site> siteQuery = siteDao.queryForEq("site_id", s.getDeviceId());
            if (siteQuery.isEmpty()) {
                siteDao.create(s);
            } else {
                db = siteQuery.get(0);
                s.set_id(db.get_id());
                siteDao.update(s);
            }
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - storeDevice(): ", ex);
        }
        return s;
    }

    /**
     * Looks the account up by its own id, creating a missing row or updating an existing one.
     * Nothing is returned, so callers cannot tell whether the write happened.
     */
    public static void storeEmailAccount(CacheDbHelper dbh, EmailAccount account) {
        EmailAccount db;
        try {
            Dao<EmailAccount, Integer> emailDao = dbh.getEmailAccountDao();
            List<EmailAccount> siteQuery = emailDao.queryForEq("id", account.get_id());
            if (siteQuery.isEmpty()) {
                emailDao.create(account);
            } else {
                db = siteQuery.get(0);
                account.set_id(db.get_id());
                emailDao.update(account);
            }
        } catch (SQLException ex) {
            Logger.e(TAG, "ERROR - storeEmailAccount(): ", ex);
        }
    }

    /**
     * Orders devices by name, ascending, with String.compareTo. That comparison is case-sensitive,
     * so "Zeta" sorts before "alpha".
     */
    private static final Comparator<Device> devNameComparator = new Comparator<Device>() {
        @Override
        public int compare(Device lhs, Device rhs) {
            return lhs.getDeviceName().compareTo(rhs.getDeviceName());
        }
    };

    /**
     * Sorts the given list in place.
     */
    public static void sortDevicesByName(List<Device> devs) {
        Collections.sort(devs,devNameComparator);
    }

    /**
     * Blanks the password of every account owned by ownerId, then deletes every account with a
     * different owner. Returns the number of deleted rows; blanked rows are not counted. If the
     * update fails, the delete is skipped and 0 is returned.
     */
    public int purgeEmailAccounts(String ownerId){
        int count = 0;
        try {
            Dao<EmailAccount,Integer> emailDao = getEmailAccountDao();
            UpdateBuilder<EmailAccount,Integer> updateBuilder = emailDao.updateBuilder();
            updateBuilder.where().eq("ownerId",ownerId);
            updateBuilder.updateColumnValue("password","");
            emailDao.update(updateBuilder.prepare());

            DeleteBuilder<EmailAccount,Integer> deleteBuilder = emailDao.deleteBuilder();
            deleteBuilder.where().ne("ownerId",ownerId);
            count = emailDao.delete(deleteBuilder.prepare());

        } catch (SQLException e) {
            Logger.printStackTrace(e);
        }
        return count;
    }

}
