/*
 * Callback interface through which the database unpack tasks report progress counts, completion or
 * failure, with each call naming its database.
 */
package com.lornetra.talriLia.db;

public interface DatabaseInitializationListener
{
	public void onDatabaseInitializationComplete(String databaseName);
	public void onDatabaseInitializationError(String databaseName);
	public void onUpdateDatabaseInitializationProgress(String databaseName, long currentCount, long totalCount);
}
