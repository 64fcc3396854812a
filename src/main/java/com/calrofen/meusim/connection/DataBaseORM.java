/*
 * SQLite open helper that defines the database file, its schema version and how the five entity
 * tables are created and rebuilt. On first open it creates the line, stop, itinerary, city and
 * event tables; when the stored version is older than DATABASE_VERSION it drops all five and
 * creates them again, so every stored row, favorites included, is lost on upgrade.
 */
package com.calrofen.meusim.connection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.calrofen.meusim.model.City;
import com.calrofen.meusim.model.Event;
import com.calrofen.meusim.model.ItinerarioModel;
import com.calrofen.meusim.model.LinhaModel;
import com.calrofen.meusim.model.PontoModel;

import java.sql.SQLException;

public class DataBaseORM extends OrmLiteSqliteOpenHelper{
	
	private static final String TAG = DataBaseORM.class.getSimpleName();
	/**
	 * Raising this value makes the next open run onUpgrade and wipe all tables.
	 */
	private static final int DATABASE_VERSION = 3;
	private static final String DATABASE_NAME = "silent.db";

	public DataBaseORM (Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		try {
			// Tables are created in a fixed order inside one try block, so an SQLException stops
			// the remaining tables from being created and is only logged.
			TableUtils.createTableIfNotExists(connectionSource, LinhaModel.class);
			Log.i(TAG, "onCreate -> createTable " + LinhaModel.class.getSimpleName());
			
			TableUtils.createTableIfNotExists(connectionSource, PontoModel.class);
			Log.i(TAG, "onCreate -> createTable " + PontoModel.class.getSimpleName());
			
			TableUtils.createTableIfNotExists(connectionSource, ItinerarioModel.class);
			Log.i(TAG, "onCreate -> createTable " + ItinerarioModel.class.getSimpleName());
			
			TableUtils.createTableIfNotExists(connectionSource, City.class);
			Log.i(TAG, "onCreate -> createTable " + City.class.getSimpleName());
			
			TableUtils.createTableIfNotExists(connectionSource, Event.class);
			Log.i(TAG, "onCreate -> createTable " + Event.class.getSimpleName());
		} catch(SQLException e) {
			Log.e(TAG, "onCreate -> createTable " + e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true argument makes dropTable ignore errors such as a missing table, so one
			// absent table does not stop the others from being dropped.
			TableUtils.dropTable(connectionSource, LinhaModel.class, true);
			Log.i(TAG, "onUpgrade -> dropTable " + LinhaModel.class.getSimpleName());
			
			TableUtils.dropTable(connectionSource, PontoModel.class, true);
			Log.i(TAG, "onUpgrade -> dropTable " + PontoModel.class.getSimpleName());
			
			TableUtils.dropTable(connectionSource, ItinerarioModel.class, true);
			Log.i(TAG, "onUpgrade -> dropTable " + ItinerarioModel.class.getSimpleName());
			
			TableUtils.dropTable(connectionSource, City.class, true);
			Log.i(TAG, "onUpgrade -> dropTable " + City.class.getSimpleName());
			
			TableUtils.dropTable(connectionSource, Event.class, true);
			Log.i(TAG, "onUpgrade -> dropTable " + Event.class.getSimpleName());
			
			// Recreates the empty schema after the drops, reusing the creation steps of a fresh
			// install.
			onCreate(sqLiteDatabase, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, "onUpgrade -> dropTable " + e.getMessage());
		}
	}
	
	@Override
	public void close() {
		super.close();
	}
}
