/*
 * Keeps the SDK's local ORMLite database of analytics events (BiBean), social login records
 * (SocialUserBean) and pending purchase data (PayThroughCargo) behind one process-wide object
 * reached through getInstance. Every public method is synchronized on that object. Each one bumps
 * a usage counter, fetches the shared ObterexDBHelper from OpenHelperManager if none is held, runs
 * its DAO work and then calls releaseHelper in a finally block. releaseHelper hands the helper
 * back only once the counter returns to zero. Because of this, methods that call other methods of
 * this class, such as the batch insert or the timeout cleanup, keep one helper alive across the
 * nested calls instead of closing it halfway through.
 */
package com.obterex.sdk.db;

import android.content.Context;

import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.db.bean.PayThroughCargo;
import com.obterex.sdk.db.bean.SocialUserBean;
import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.SystemUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static com.obterex.sdk.utils.LogUtil.LogType.d;

/**
 * Single shared gateway to the database. Callers must go through getInstance, and every data
 * method follows the same acquire, work, release sequence around the counter and the static
 * helper.
 */
public class ObterexDBInstance  implements Proguard {
    private static final String TAG = "DBInstance";
    private static ObterexDBInstance INSTANCE;
    /**
     * Held weakly so this long-lived singleton does not pin the context. It is only read when a
     * helper has to be fetched again after a full release.
     */
    private static WeakReference<Context> mContext;
    /**
     * Shared helper for all methods. It is null whenever no call is in flight, because
     * releaseHelper clears it after returning it to OpenHelperManager, and the next call fetches
     * it again.
     */
    private static ObterexDBHelper mDBHelper;
    /**
     * Upper bound on how many expired analytics rows one removeTimeOutBeans call selects and
     * deletes, so a large backlog is cleared over several calls.
     */
    private static long maxCount = 100;
    /**
     * Depth of in-flight calls on this instance, counting nested ones. For example,
     * addBiBean(List) with two beans raises it to 1, and each inner addBiBean raises it to 2 and
     * drops it back to 1. Only the outer call brings it to 0 and releases the helper.
     */
    private AtomicInteger mAtomicInteger = new AtomicInteger(0);


    /**
     * Takes the application context of the current activity rather than the activity itself, so
     * the stored context is not tied to one screen. An activity must be current when the first
     * getInstance call runs.
     */
    private ObterexDBInstance() {
        mContext = new WeakReference<Context>(ContextUtils.getCurrentActivity().getApplicationContext());
    }

    /**
     * Lazily creates the singleton. Synchronizing on the class keeps two first callers from
     * building two instances.
     */
    public static synchronized ObterexDBInstance getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ObterexDBInstance();
        }
        return INSTANCE;
    }

    /**
     * Inserts one analytics event unless a row with the same id already exists. Failures are
     * printed and swallowed, so callers get no signal that the insert did not happen.
     */
    public synchronized void addBiBean(final BiBean bean) {
        LogUtil.terminal(d,null, TAG, "addBiBean:" + bean.toString());
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<BiBean, Integer> mDao  = mDBHelper.getDao(BiBean.class);
            mDao.createIfNotExists(bean);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Inserts a list of analytics events as one ORMLite batch. Each element goes through the
     * single-bean addBiBean, which re-enters this object's monitor on the same thread and nests
     * its counter increment inside this call's. The helper therefore stays open until the whole
     * batch ends.
     */
    public synchronized void addBiBean(final List<BiBean> beans) {
        LogUtil.terminal(d,null, TAG, "addBiBean:" + beans.toString());
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<BiBean,Integer> mDao  = mDBHelper.getDao(BiBean.class);
            mDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    for (BiBean bean : beans) {
                        addBiBean(bean);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Fetches analytics events by login window. If logoutTime is 0 or less, it returns rows whose
     * login_time is strictly below loginTime. Otherwise it returns rows with login_time strictly
     * above loginTime and logout_time strictly below logoutTime. A non-null tag also requires the
     * tag column to equal the tag's suffix. For example, loginTime 100 with logoutTime 0 matches
     * login_time 99 but not 100. On any exception it returns null rather than an empty list.
     */
    public synchronized List<BiBean> getBiBeanByTime(int loginTime, int logoutTime, EventTag tag) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<BiBean,Integer> mDao  = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> query = mDao.queryBuilder();
            if (tag == null) {
                if (logoutTime <= 0) {
                    query.where().lt("login_time", loginTime);
                    return query.query();
                } else {
                    query.where().gt("login_time", loginTime)
                            .and().lt("logout_time", logoutTime);
                    return query.query();
                }
            } else {
                if (logoutTime <= 0) {
                    query.where().lt("login_time", loginTime).and().eq("tag",tag.getTagSuffix());
                    return query.query();
                } else {
                    query.where().gt("login_time", loginTime)
                            .and().lt("logout_time", logoutTime).and().eq("tag",tag.getTagSuffix());
                    return query.query();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            releaseHelper();
        }
        return null;
    }

    /**
     * Returns every analytics row with no filter, or null if the query fails.
     */
    public synchronized List<BiBean> getAllBiBeans() {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<BiBean,Integer> mDao  = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> query = mDao.queryBuilder();
            return query.query();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            releaseHelper();
        }
        return null;
    }
    /**
     * Returns the analytics rows whose tag column equals the tag suffix, or null on failure. A
     * null tag lands in the catch block and also yields null.
     */
    public synchronized List<BiBean> getAllBiBeansByTag(EventTag tag) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<BiBean,Integer> mDao  = mDBHelper.getDao(BiBean.class);
            return   mDao.queryBuilder().where().eq("tag",tag.getTagSuffix()).query();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            releaseHelper();
        }
        return null;
    }

    /**
     * Deletes up to maxCount analytics rows with the given tag whose time_stamp is older than the
     * current time minus toMinSecond. It returns false only when an exception reaches this
     * method's catch block, and true whether or not any rows were removed.
     */
    public synchronized boolean removeTimeOutBeans(final long toMinSecond, final EventTag tag){
        mAtomicInteger.incrementAndGet();
        // The clock prefers SystemUtil.getAppLiveTime when it is positive and falls back to
        // wall-clock milliseconds. For example, a current time of 1,000,000 with toMinSecond
        // 60,000 gives a cutoff of 940,000, so only rows stamped below 940,000 are selected.
        long currentTime = 0;
        if (SystemUtil.getAppLiveTime() > 0) {
            currentTime = SystemUtil.getAppLiveTime();
        } else {
            currentTime = System.currentTimeMillis();
        }
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<BiBean,Integer> mDao  = mDBHelper.getDao(BiBean.class);
            QueryBuilder<BiBean, Integer> query = mDao.queryBuilder();
            LogUtil.terminal(d,null, TAG, "time_stamp:" + currentTime + "-" + toMinSecond + "="+ (currentTime - toMinSecond));
            List<BiBean> timeOutList= query.limit(maxCount)
                    .where().lt("time_stamp", currentTime-toMinSecond)
                    .and().eq("tag",tag.getTagSuffix())
                    .query();
            if (timeOutList != null && timeOutList.size()>0) {
                LogUtil.terminal(d,null, TAG, String.format("remove timeout data time%d ,removeCount%d", currentTime - toMinSecond, timeOutList.size()));
                // Calls back into this class while still holding the monitor and the counter, so
                // the nested delete shares the same open helper.
                deleteBiBeanByAllObject(timeOutList);
            } else {
                LogUtil.terminal(d,null, TAG, String.format("null remove timeout data time%d ,removeCount%d", currentTime - toMinSecond,timeOutList.size()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseHelper();
        }
        return true;
    }

    /**
     * Deletes the analytics row with this id. A missing id or a failure leaves the table unchanged
     * and is not reported to the caller.
     */
    public synchronized void deleteBiBeanById(int id) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<BiBean,Integer> mDao  = mDBHelper.getDao(BiBean.class);
            mDao.deleteById(id);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            releaseHelper();
        }
    }

    /**
     * Deletes one analytics row inside an ORMLite batch call. A SQLException from the delete is
     * caught inside the callable, so the outer catch does not see it.
     */
    public synchronized void deleteBiBeanByObject(final BiBean obj) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            final Dao<BiBean,Integer> mDao  = mDBHelper.getDao(BiBean.class);
            mDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        mDao.delete(obj);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Deletes each listed analytics row within one batch call. A SQLException stops the loop at
     * that element, leaves the rows before it deleted, and is printed without reaching the caller.
     */
    public synchronized void deleteBiBeanByAllObject(final List<BiBean> objList) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            final Dao<BiBean,Integer> mDao  = mDBHelper.getDao(BiBean.class);
            mDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        for ( BiBean bean : objList) {
                            mDao.delete(bean);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Writes the given fpid into every analytics row whose fpid is still null, so events recorded
     * before an id was known get attributed afterwards. Rows that already have an fpid are left
     * alone. Errors are swallowed without even being printed.
     */
    public synchronized void updateFpid(String fpid) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<BiBean,Integer> mDao  = mDBHelper.getDao(BiBean.class);
            final UpdateBuilder<BiBean, Integer> updateBuilder = mDao.updateBuilder();
            updateBuilder.where().isNull("fpid");
            updateBuilder.updateColumnValue("fpid", fpid);
            updateBuilder.update();
        } catch (Exception e) {
        } finally {
            releaseHelper();
        }
    }

    /**
     * Lists social login records for one current fpid and social type, or returns null on failure.
     */
    public synchronized List<SocialUserBean> getAllSocialUserByFpid(String fpid, String socialType) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<SocialUserBean,Integer> mUserBeanDao  = mDBHelper.getDao(SocialUserBean.class);
            QueryBuilder<SocialUserBean, Integer> query = mUserBeanDao.queryBuilder();
            query.where().eq("currentFpid", fpid)
                    .and().eq("socialType", socialType);
            return query.query();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            releaseHelper();
        }
        return null;
    }

    /**
     * Looks up a social login record by current fpid, sid and social type. It returns the first
     * match, or null when nothing matches or the query fails, so callers cannot tell those two
     * cases apart.
     */
    public synchronized SocialUserBean getSocialUserBySid(String fpid, String sid, String socialType) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<SocialUserBean,Integer> mUserBeanDao  = mDBHelper.getDao(SocialUserBean.class);
            QueryBuilder<SocialUserBean, Integer> query = mUserBeanDao.queryBuilder();
            query.where().eq("currentFpid", fpid)
                    .and().eq("sid", sid)
                    .and().eq("socialType", socialType);
            List<SocialUserBean> list = query.query();
            return list != null && list.size()>0 ? list.get(0) : null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return null;
    }

    /**
     * Stores a social login record. It first checks through getUserHistoryById, a nested call
     * sharing this helper, whether a record with the same fpid exists. If one does, createOrUpdate
     * updates by the bean's id or inserts it. Otherwise createIfNotExists inserts it unless that
     * id is already present.
     */
    public synchronized void addSocialUser(SocialUserBean userinfo) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            final Dao<SocialUserBean,Integer> mUserBeanDao  = mDBHelper.getDao(SocialUserBean.class);
            String uid = userinfo.getFpid();
            SocialUserBean user = getUserHistoryById(uid);
            if (user != null) {
                mUserBeanDao.createOrUpdate(userinfo);
            } else {
                mUserBeanDao.createIfNotExists(userinfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Same insert-or-update choice as addSocialUser, applied to each bean inside one batch call. A
     * SQLException on one bean is printed and the loop moves on to the next bean.
     */
    public synchronized void addSocialUsers(final List<SocialUserBean> users) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            final Dao<SocialUserBean,Integer> mUserBeanDao  = mDBHelper.getDao(SocialUserBean.class);
            mUserBeanDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    for (SocialUserBean bean : users) {
                        String uid = bean.getFpid();
                        // Nested synchronized call on the same thread. The counter keeps the
                        // helper from being released before the remaining beans are written.
                        SocialUserBean user = getUserHistoryById(uid);
                        try {
                            if (user != null) {
                                mUserBeanDao.createOrUpdate(bean);
                            } else {
                                mUserBeanDao.createIfNotExists(bean);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Returns the first social login record whose fpid column equals the id, or null if none is
     * found or the query fails.
     */
    public synchronized SocialUserBean getUserHistoryById(String id) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<SocialUserBean,Integer> mUserBeanDao  = mDBHelper.getDao(SocialUserBean.class);
            QueryBuilder<SocialUserBean, Integer> query = mUserBeanDao.queryBuilder();
           List<SocialUserBean> list = query.where().eq("fpid", id).query();
            if ( list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return null;
    }

    /**
     * Deletes every social login record for one current fpid and social type. It returns true once
     * the delete statement runs, even if no rows matched, and false only when the DAO is null or
     * an exception occurs.
     */
    public synchronized boolean deleteSocialUser(String fpid, String socialType) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            final Dao<SocialUserBean,Integer> mUserBeanDao  = mDBHelper.getDao(SocialUserBean.class);
            if (mUserBeanDao == null) {
                return false;
            } else {
                DeleteBuilder<SocialUserBean, Integer> query = mUserBeanDao.deleteBuilder();
                query.where().eq("currentFpid",fpid)
                        .and().eq("socialType", socialType);
                query.delete();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            releaseHelper();
        }
    }

    /**
     * Saves purchase data with createOrUpdate, which replaces an existing row with the same id
     * instead of inserting a duplicate.
     */
    public synchronized void addPayThroughCargo(PayThroughCargo bean) {
        LogUtil.terminal(d,null, TAG, "addPayThroughCargo:" + bean.toString());
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<PayThroughCargo,Integer> mDao  = mDBHelper.getDao(PayThroughCargo.class);
            mDao.createOrUpdate(bean);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Returns the stored purchase data whose purchase_token matches, or null if the query fails.
     */
    public synchronized List<PayThroughCargo> getThroughCargoByPurchaseToken(String purchaseToken) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<PayThroughCargo,Integer> mDao  = mDBHelper.getDao(PayThroughCargo.class);
            return  mDao.queryBuilder().where().eq("purchase_token",purchaseToken).query();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return null;
    }
    /**
     * Returns the stored purchase data whose sku_id matches, or null if the query fails.
     */
    public synchronized List<PayThroughCargo> getThroughCargoBySKU(String skuId) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            Dao<PayThroughCargo,Integer> mDao  = mDBHelper.getDao(PayThroughCargo.class);
            return  mDao.queryBuilder().where().eq("sku_id",skuId).query();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
        return null;
    }

    /**
     * Deletes one purchase data row inside a batch call. Errors are printed and not passed on.
     */
    public synchronized void deletePayThroughCargoByObject(final PayThroughCargo obj) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            final Dao<PayThroughCargo,Integer> mDao  = mDBHelper.getDao(PayThroughCargo.class);
            mDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        mDao.delete(obj);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }
    /**
     * Finds every purchase data row with this purchase_token and deletes them one by one, with the
     * query and the deletes inside a single batch call. A SQLException stops the remaining deletes
     * without informing the caller.
     */
    public synchronized void deletePayThroughCargoByToken(final String token) {
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            final Dao<PayThroughCargo,Integer> mDao  = mDBHelper.getDao(PayThroughCargo.class);
            mDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        List<PayThroughCargo> queryResult = mDao.queryBuilder().where().eq("purchase_token",token).query();
                        if ( queryResult != null) {
                            for (PayThroughCargo cargo : queryResult){
                                mDao.delete(cargo);
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Same query-then-delete pattern as deletePayThroughCargoByToken, keyed on sku_id instead of
     * purchase_token.
     */
    public synchronized void deletePayThroughCargoBySKU(final String skuid){
        mAtomicInteger.incrementAndGet();
        try {
            if (mDBHelper == null) {
                mDBHelper = OpenHelperManager.getHelper(mContext.get(), ObterexDBHelper.class);
            }
            final Dao<PayThroughCargo,Integer> mDao  = mDBHelper.getDao(PayThroughCargo.class);
            mDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() {
                    try {
                        List<PayThroughCargo> queryResult = mDao.queryBuilder().where().eq("sku_id",skuid).query();
                        if ( queryResult != null) {
                            for (PayThroughCargo cargo : queryResult){
                                mDao.delete(cargo);
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseHelper();
        }
    }

    /**
     * Ends one level of the nesting begun by a public method's increment. The log shows the count
     * before the decrement, because getAndDecrement returns the old value. When the count reaches
     * zero, the helper goes back to OpenHelperManager and the static reference is cleared, so the
     * next call fetches a fresh helper.
     */
    private void releaseHelper(){
        if (mAtomicInteger.get() > 0) {
            int count = mAtomicInteger.getAndDecrement();
            LogUtil.terminal(LogUtil.LogType.d,null,TAG, "DB HELPER count:" + count);
        }
        // Checked after the decrement, so an outer call that drops the count from 1 to 0 performs
        // the release, while an inner call leaving 1 does not.
        if (mAtomicInteger.get() == 0) {
            LogUtil.terminal(LogUtil.LogType.d,null,TAG, "DB HELPER releaseHelper");
            OpenHelperManager.releaseHelper();
            mDBHelper = null;
        }
    }
}
