package com.ec.sale.sa.screens.model.web;

import com.ec.eccommon.dao.model.ejb.ecdb.DAOException;
import com.ec.eccommon.genericmodel.model.web.GenericDaoModel;
import com.ec.eccore.view.web.ViewEventException;

import org.apache.log4j.Logger;
import org.dom4j.Document;

public class CalcResultModel extends GenericDaoModel {

  private Logger log = Logger.getLogger(CalcResultModel.class);
  
  public Document toDocument() throws ViewEventException 
  {
    Document	doc = null;

    try
    {
      doc = super.toDocument();
    }
    catch(ViewEventException e)
    {
      //Handle DAO exceptions
      boolean found = false;
      Throwable cause = e.getCause();
      // The loop walks the whole cause chain rather than only the direct cause, so a DAOException
      // wrapped several levels deep is still found.
      while(cause!=null)
      {
        if(cause instanceof DAOException)
        {
          String mess = cause.getMessage();
          if( mess.contains("Property") && mess.contains("not found in class"))
          {
            //This DAO exception can be ignored; the result is left empty
            found = true;
            log.info("The error from DAO is ignored by this BF");
          }
        }
        cause = cause.getCause();
      }
      if(!found)
      {
        // Any other failure is rethrown unchanged, including a DAOException with a different
        // message.
        throw e;
      }
    }
    
    // After an ignored failure doc is still null, so the caller receives null.
    return doc;
  }

  private void getClassData(Document doc) {
      
  }

}
