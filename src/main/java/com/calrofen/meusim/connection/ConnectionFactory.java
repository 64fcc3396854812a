/*
 * Builds one DataBaseORM and five DAOs that all share its connection source, and hands them out
 * through getters. The constructor creates the ORM helper first because each open method reads
 * that helper's connection source. Any SQLException from a DAO aborts construction.
 * closeAllConnection closes that shared helper, which all DAOs depend on.
 */
package com.calrofen.meusim.connection;

import android.content.Context;

import com.calrofen.meusim.dao.CityDAO;
import com.calrofen.meusim.dao.EventDAO;
import com.calrofen.meusim.dao.ItineraryDAO;
import com.calrofen.meusim.dao.LineDAO;
import com.calrofen.meusim.dao.PointDAO;

import java.sql.SQLException;

public class ConnectionFactory {
	
	private LineDAO lineConnectionSource;
	private PointDAO pointConnectionSource;
	private ItineraryDAO itineraryConnectionSource;
	private CityDAO cityConnectionSource;
	private EventDAO eventConnectionSource;
	
	private DataBaseORM dataBaseORM;
	
	public ConnectionFactory(Context context) throws SQLException
	{
		dataBaseORM = new DataBaseORM(context);
		openConnectionLine();
		openConnectionPoint();
		openConnectionIitinerary();
		openConnectionCity();
		openConnectionEvent();
	}
	

	public DataBaseORM getDataBaseORM()
	{
		return dataBaseORM;
	}

	/**
	 * Each getter returns the instance made in the constructor, so repeated calls return the same
	 * object.
	 */
	public LineDAO getLineConnectionSource()
	{
		return lineConnectionSource;
	}
	
	private void openConnectionLine() throws SQLException
	{
		lineConnectionSource = new LineDAO(dataBaseORM.getConnectionSource());
	}
	
	public PointDAO getPointConnectionSource()
	{
		return pointConnectionSource;
	}
	
	private void openConnectionPoint() throws SQLException
	{
		pointConnectionSource = new PointDAO(dataBaseORM.getConnectionSource());
	}
	
	public ItineraryDAO getItineraryConnectionSource()
	{
		return itineraryConnectionSource;
	}
	
	private void openConnectionIitinerary() throws SQLException
	{
		itineraryConnectionSource = new ItineraryDAO(dataBaseORM.getConnectionSource());
	}
	
	public CityDAO getCityConnectionSource()
	{
		return cityConnectionSource;
	}
	
	private void openConnectionCity() throws SQLException
	{
		cityConnectionSource = new CityDAO(dataBaseORM.getConnectionSource());
	}
	
	public EventDAO getEventConnectionSource()
	{
		return eventConnectionSource;
	}
	
	private void openConnectionEvent() throws SQLException
	{
		eventConnectionSource = new EventDAO(dataBaseORM.getConnectionSource());
	}
	
	/**
	 * The DAOs handed out earlier are not rebuilt, so they keep pointing at the source of the
	 * closed helper.
	 */
	public void closeAllConnection()
	{
		dataBaseORM.close();
	}

}
