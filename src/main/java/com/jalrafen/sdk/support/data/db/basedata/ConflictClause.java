/*
 * Names the five SQLite ON CONFLICT actions; uniqueConstraints.clause holds one of them.
 */
package com.jalrafen.sdk.support.data.db.basedata;

public  enum ConflictClause {
	  ROLLBACK,
	    ABORT,
	   FAIL,
	   IGNORE,
	   REPLACE;
}
