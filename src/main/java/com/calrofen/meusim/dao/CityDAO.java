/*
 * ORMLite DAO for City rows with Integer keys; the connection source is set before initialize,
 * which readies the DAO for use.
 */
package com.calrofen.meusim.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.calrofen.meusim.model.City;

import java.sql.SQLException;

public class CityDAO extends BaseDaoImpl<City, Integer> {
    public CityDAO(ConnectionSource connection) throws SQLException {
        super(City.class);
        setConnectionSource(connection);
        initialize();
    }
}
