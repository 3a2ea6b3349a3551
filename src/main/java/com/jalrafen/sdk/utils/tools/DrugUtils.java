/*
 * Fills a drug-name table from two sources. It reads one name per line from a bundled raw text
 * resource, appends any names from the configured IDrugsProvider, and bulk-inserts all of them in
 * one SQLite transaction. Codes are handed out in sequence from 10000, so resource lines come
 * first and provider names continue the sequence. The caller supplies the open database, and the
 * instance holds only the Context used to reach resources.
 */
package com.jalrafen.sdk.utils.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.jalrafen.sdk.R;
import com.jalrafen.sdk.core.app.BaseApplication;
import com.jalrafen.sdk.core.sdk.IDrugsProvider;
import com.jalrafen.sdk.core.sdk.utils.LogUtils;
import com.jalrafen.sdk.support.data.db.basedata.TableBuilder;
import com.jalrafen.sdk.support.data.db.struct.DrugEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DrugUtils {

    String TAG = DrugUtils.class.getSimpleName();
    private Context mContext;

    public DrugUtils(Context ctx) {
        mContext = ctx;
    }

    public void initDrugToDB(SQLiteDatabase database) {
        System.currentTimeMillis();
        LogUtils.e(TAG, "开始药品名称初始化到数据库");
        List<DrugEntity> entitys = new ArrayList<DrugEntity>();
        try {
            DrugEntity drugentity = null;
            InputStream is = mContext.getResources().openRawResource(R.raw.xlj_text_drugs);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // Example: three resource lines get codes 10000, 10001 and 10002, and two provider
            // names then get 10003 and 10004.
            int code = 10000;
            while ((line = reader.readLine()) != null) {
                drugentity = new DrugEntity();
                drugentity.code = code++;
                drugentity.name = line;
                entitys.add(drugentity);
            }

            try {
                reader.close();
                is.close();
            } catch (Exception e) {
            }

            // Provider names are added only when both the SDK configs and a drugs provider are
            // set.
            if (BaseApplication.app.getMemoSDKConfigs() != null) {
                IDrugsProvider iDrugsProvider = BaseApplication.app.getMemoSDKConfigs().getDrugsProvider();
                if (iDrugsProvider != null) {
                    List<String> names = iDrugsProvider.provideDrugs();
                    for (String name : names) {
                        drugentity = new DrugEntity();
                        drugentity.code = code++;
                        drugentity.name = name;
                        entitys.add(drugentity);
                    }
                }
            }


            // The table definition comes from the last entity built, which is used here only for
            // its schema and table name.
            database.execSQL(TableBuilder.createSQLStatement(drugentity));//创建数据表
            String sql = "INSERT INTO " + drugentity.getTableName() + " (code,name) VALUES (?,?)";
            try {
                database.beginTransaction();//开始一个数据库事务
                SQLiteStatement stmt = null;
                try {
                    stmt = database.compileStatement(sql);
                    for (int i = 0; i < entitys.size(); i++) {
                        // The numeric code is bound as text, and clearBindings resets both
                        // parameters before the next row.
                        stmt.bindString(1, "" + entitys.get(i).code);
                        stmt.bindString(2, entitys.get(i).name);
                        stmt.execute();
                        stmt.clearBindings();
                    }

                    // Reached only when every row inserted. If any insert throws, endTransaction
                    // in finally rolls back the whole batch and the exception is logged below.
                    database.setTransactionSuccessful();
                } finally {
                    if (stmt != null) {
                        stmt.close();
                    }
                    database.endTransaction();
                }
            } catch (Exception e) {
                LogUtils.e(TAG, e);
            }


        } catch (IOException e) {
            // A read failure skips table creation and insertion entirely.
            e.printStackTrace();
        }
        LogUtils.i(TAG, "完成药品名称初始化到数据库");
        System.currentTimeMillis();

    }


}
