/*
 * Runs the default-value update of CreateGenReportGenerator against the single data source named
 * by the db.ds.name system property, inside one transaction on a newly opened connection. If the
 * property is unset, nothing happens. On success the work is committed and the static
 * duplicate-check map is cleared. On any failure the transaction is rolled back and the error is
 * logged rather than rethrown.
 */
package com.rennero.common.rfw.util;

import com.rennero.raymedi.common.util.ConnectionUtil;
import com.rennero.raymedi.common.util.DefaultValueUpdateInterface;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CreateGenReportGeneratorTB implements DefaultValueUpdateInterface
{

	private static final Logger LOGGER = Logger.getLogger("CreateGenReportGeneratorTB.class");
	
	@Override
	public void updateDefaultValue(Connection con, String scope) throws SmartReportException, IOException, SQLException
	{
		String dsname = System.getProperty("db.ds.name");
		LOGGER.info(" Calling the dsname ::: " + dsname);
		if (dsname == null) 
		{
			LOGGER.info(" Skipping the default update for null dsname value");
			return;
		}
		
		Connection localConnection = null;
		try 
		{
			CreateGenReportGenerator obj = new CreateGenReportGenerator();
			SetupConfig.connection_standalone = true;
			LOGGER.log(Level.INFO,"smartreports default entries running in database ::::::"+dsname);
			localConnection = ConnectionUtil.getConnection(dsname);
			localConnection.setAutoCommit(false);
			obj.updateDefaultValue(localConnection,scope);
			localConnection.commit();
			localConnection.setAutoCommit(true);
			CreateGenReportGenerator.clearDuplicateCheckHashMap();
			
		} catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception while fetching database details "+e );
			// Null when getConnection itself failed, in which case there is nothing to roll back.
			// A failure of rollback here, or of close below, does propagate to the caller.
			if(localConnection!=null)
			{
				localConnection.rollback();
			}
		} finally 
		{
			if(localConnection!=null)
			{
				localConnection.close();
			}
		}
		
	}

}
