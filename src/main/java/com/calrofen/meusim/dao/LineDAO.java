/*
 * ORMLite DAO for LinhaModel rows keyed by String; setting the connection source before initialize
 * readies it for queries once the constructor returns.
 */
package com.calrofen.meusim.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.calrofen.meusim.model.LinhaModel;

import java.sql.SQLException;

public class LineDAO extends BaseDaoImpl<LinhaModel, String> {
    public LineDAO(ConnectionSource connection) throws SQLException {
        super(LinhaModel.class);
        setConnectionSource(connection);
        initialize();
    }
}
