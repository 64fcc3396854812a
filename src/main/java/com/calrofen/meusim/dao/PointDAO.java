/*
 * ORMLite DAO for PontoModel rows keyed by String; the constructor sets the connection source,
 * then initializes, so the DAO is usable on return.
 */
package com.calrofen.meusim.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.calrofen.meusim.model.PontoModel;

import java.sql.SQLException;

public class PointDAO extends BaseDaoImpl<PontoModel, String> {
    public PointDAO(ConnectionSource connection) throws SQLException {
        super(PontoModel.class);
        setConnectionSource(connection);
        initialize();
    }
}
