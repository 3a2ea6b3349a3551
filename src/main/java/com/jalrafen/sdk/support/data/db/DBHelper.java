/*
 * Owns one entity manager factory for an account. The constructor builds a QQEntityManagerFactory
 * for uin and opens it immediately, close shuts it, and isOpen tracks only those two calls.
 */
package com.jalrafen.sdk.support.data.db;

import android.content.Context;

import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.support.data.db.basedata.EntityManagerFactoryBase;
import com.jalrafen.sdk.support.data.db.basedata.QQEntityManagerFactory;

/**
 * 本地文件存储帮助类
 *
 */
public class DBHelper {

    private String selfUin = null;
    private Context mContext = null;

    private EntityManagerFactoryBase factory = null;
    private boolean isOpen;

    public DBHelper(String uin) {
        mContext = BaseApplication.app;
        selfUin = uin;
        factory = new QQEntityManagerFactory(selfUin);
        factory.open();
        isOpen = true;
    }

    /**
     * A helper is never reopened, so DBDataController.open builds a new one when it finds this
     * flag false.
     */
    public void close() {
        factory.close();
        isOpen = false;
    }

    public EntityManagerFactoryBase getEntityManagerFactoryBase() {
        return factory;
    }

    public boolean isOpen() {
        return isOpen;
    }



}
