// Stand-in for EC's framework (eccommon): the exception EC's data access layer throws.
package com.ec.eccommon.dao.model.ejb.ecdb;

public class DAOException extends Exception {

	private static final long serialVersionUID = 1L;

	public DAOException(String message) {
		super(message);
	}
}
