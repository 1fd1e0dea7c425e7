package com.renlerex.sae.database;

import com.renlerex.sae.redox.Entity;
import com.renlerex.util.extensions.ExtensionInterface;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to return information about remote relational databases.
 *
 */
@ExtensionInterface
public class DatabaseUtils
{

    /**
     * Return an array of column names for a given table.
     * @param url
     * @param tableName
     * @return list of columns in the given table
     * @throws SQLException
     */
    public static String[] getColumnsForTable(String url, String tableName) throws SQLException
    {
        // Each call opens its own connection and closes it in the outer finally block, so no
        // connection outlives the call, even when the metadata query throws.
        Connection connection = DriverManager.getConnection(url);

        try
        {
            String catalog = connection.getCatalog();

            DatabaseMetaData dbmd = connection.getMetaData();

            List<String> l = new ArrayList<String>();

            // Only the connection's current catalog is searched. The null schema and column
            // patterns leave those unfiltered, so same-named tables in several schemas all
            // contribute columns. Column 4 of each row is COLUMN_NAME in the JDBC metadata layout.
            // An unknown table gives an empty array, not an exception.
            ResultSet rs = dbmd.getColumns(catalog, null, tableName, null);

            try
            {
                while (rs.next()) l.add(rs.getString(4));
            }
            finally
            {
                rs.close();
            }
            return l.toArray(new String[l.size()]);
        }
        finally
        {
            connection.close();
        }
    }

    /**
     * Return an array of table names for a given URL.
     * @param url
     * @return list of tables in the given URL
     * @throws SQLException
     */
    public static String[] getTablesForURL(String url) throws SQLException
    {
        Connection connection = DriverManager.getConnection(url);

        try
        {
            String catalog = connection.getCatalog();

            DatabaseMetaData dbmd = connection.getMetaData();

            List<String> l = new ArrayList<String>();

            // Only entries typed "TABLE" are listed, so views and system tables are left out.
            // Column 3 of each row is TABLE_NAME.
            ResultSet resultSet = dbmd.getTables(catalog, null, null, new String[] { "TABLE" });

            try
            {
                while (resultSet.next())
                {
                    String tableCat = resultSet.getString(1);
                    String tableSchem = resultSet.getString(2);
                    String tableName = resultSet.getString(3);
                    String tableType = resultSet.getString(4);
                    String remarks = resultSet.getString(5);

                    l.add(tableName);
                }
            }
            finally
            {
                resultSet.close();
            }
            return l.toArray(new String[l.size()]);
        }
        finally
        {
            connection.close();
        }
    }
    
    /**
     * Gets the attached databaseProperties instance from the given entity
     * @param sentity
     * @return DatabaseProperties associated to the given entity
     */
    public static DatabaseProperties getDataBaseProperties(Entity sentity ){
        // Returns null when the entity has no HasDatabaseProperties relation. When there are
        // several, only the first related instance is returned.
        DatabaseProperties dbProperties = null;
        
        if(sentity.getRelated( HasDatabaseProperties.class,
                true, DatabaseProperties.class).size() > 0)
        {
            dbProperties = sentity.getRelated(
                HasDatabaseProperties.class,
                true, DatabaseProperties.class ).first();
        }
    
        
        return dbProperties;
    }
}
