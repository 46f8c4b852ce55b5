/*
 * MyBatis type handler that writes a Java String parameter as a CLOB and reads values back as
 * String through the driver's getString conversion.
 */
package org.apache.shenyu.admin.mybatis.oracle;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Bind string values as Oracle CLOB and read them back as strings.
 */
public final class OracleClobStringTypeHandler extends BaseTypeHandler<String> {

    @Override
    public void setNonNullParameter(final PreparedStatement ps, final int i, final String parameter, final JdbcType jdbcType) throws SQLException {
        // BaseTypeHandler calls this only for non-null values; the StringReader streams the text
        // to the driver as CLOB character data.
        ps.setClob(i, new StringReader(parameter));
    }

    @Override
    public String getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
        // getString returns null for SQL NULL; the overloads differ only in column lookup.
        return rs.getString(columnName);
    }

    @Override
    public String getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
        return rs.getString(columnIndex);
    }

    @Override
    public String getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
        return cs.getString(columnIndex);
    }
}
