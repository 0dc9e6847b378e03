/*
 * Runs the CreateGenReportGenerator default-value update once for each data source named in
 * dsname_info, giving each database its own transaction. A failure rolls back only that database,
 * is logged, and the loop moves on to the next row. Each database gets a fresh generator and an
 * empty duplicate-check map.
 */
package com.rennero.common.rfw.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.DefaultValueUpdateInterface;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreateGenReportGeneratorDE implements DefaultValueUpdateInterface
{
	private static final Logger LOGGER  = Logger.getLogger("CreateGenReportGeneratorDE.class");  

	@Override
	public void updateDefaultValue(Connection con, String scope) throws SmartReportException,IOException,SQLException
	{
		ResultSet rs=null;
		String query;						
		query="select conn_name from dsname_info";
		String dsname = null;
		Connection localConnection = null;

		try
		{			
			rs = DatabaseUtil.getResultSet(query);
			CreateGenReportGenerator obj = new CreateGenReportGenerator();
			// This flag is set before any per-database connection is opened and is reset only
			// after the loop ends normally.
			SetupConfig.connection_standalone = true;
			while(rs.next())
			{
				try
				{				
					dsname=rs.getString(1);
					LOGGER.log(Level.INFO,"database name::::::"+dsname);
					localConnection = ConnectionUtil.getConnection(dsname);
					// With auto-commit off, all of one database's updates commit or roll back
					// together.
					localConnection.setAutoCommit(false);
					obj.updateDefaultValue(localConnection,scope);
					
					localConnection.commit();
					localConnection.setAutoCommit(true);
				}
				catch(Exception ex)
				{
					if(localConnection!=null)
					{
						localConnection.rollback();
					}
					LOGGER.log(Level.INFO,"Exception",ex);
				} 
				finally
				{
					// Fresh generator for the next database, and reset the shared duplicate-check map
					obj = new CreateGenReportGenerator();
					// The map is static, so clearing it keeps entries from one database out of the
					// next database's checks.
					CreateGenReportGenerator.clearDuplicateCheckHashMap();
					try
					{
						localConnection.close();
						// Nulling the reference stops the next row's rollback from acting on this
						// closed connection if getConnection then throws.
						localConnection = null;
					}
					catch(Exception e)
					{
						LOGGER.log(Level.INFO,"Exception",e);
					}
				}
			}
			SetupConfig.connection_standalone = false;
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception while fetching database details "+e );        
		}
		finally
		{
			if(rs!=null)
			{
				rs.close();
			}
		}
	}

}
