package it.minnow.foldr.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Subclasses name the helper class and pick their DAO from it. The helper itself is the shared
 * instance kept by OpenHelperManager, so every DAO made for the same context uses one database
 * connection.
 */
public abstract class AbstractDao<T, ID> {
    private final Context context;

    protected AbstractDao(Context context) {
        this.context = context;
    }

    protected abstract Dao<T, ID> getDAO(DatabaseHelper helper) throws SQLException;

    protected abstract Class<? extends DatabaseHelper> getHelperClass();

    protected Dao<T, ID> getDAO() throws SQLException {
        return getDAO(DatabaseHelper.getHelper(context, getHelperClass()));
    }

    public List<T> getAll() throws SQLException {
        return getDAO().queryForAll();
    }

    /**
     * Inserts a new row. An item whose id is already stored fails instead of replacing that row.
     */
    public void add(T item) throws SQLException {
        getDAO().create(item);
    }
}
