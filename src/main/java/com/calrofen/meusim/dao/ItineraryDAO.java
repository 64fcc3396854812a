/*
 * ORMLite DAO for ItinerarioModel rows with String keys; the connection source is set before
 * initialize is called, so the DAO is usable on return.
 */
package com.calrofen.meusim.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.calrofen.meusim.model.ItinerarioModel;

import java.sql.SQLException;

public class ItineraryDAO extends BaseDaoImpl<ItinerarioModel, String> {
    public ItineraryDAO(ConnectionSource connection) throws SQLException {
        super(ItinerarioModel.class);
        setConnectionSource(connection);
        initialize();
    }
}
