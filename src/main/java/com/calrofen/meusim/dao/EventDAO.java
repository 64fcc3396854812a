/*
 * ORMLite DAO for Event rows with String keys; the constructor sets the connection source first,
 * then initializes the DAO for queries.
 */
package com.calrofen.meusim.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.calrofen.meusim.model.Event;

import java.sql.SQLException;

public class EventDAO extends BaseDaoImpl<Event, String> {

    public EventDAO(ConnectionSource connection) throws SQLException {
        super(Event.class);
        setConnectionSource(connection);
        initialize();
    }
}
