// Stand-in for EC's framework (eccore): what the screens framework calls on a business action.
package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

import java.sql.Connection;

public interface BusinessAction {

	void init(UserEvent userEvent) throws UnableToMakeBusinessAction;

	Object execute(Connection conn) throws BusinessActionExecuteException;
}
