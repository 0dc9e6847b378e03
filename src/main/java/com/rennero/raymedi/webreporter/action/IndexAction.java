/*
 * Chooses the Struts forward for the index request from the session's IS_MOBILE attribute and two
 * static values on InitWebReporterServlet: whether smart reports are enabled, and the base
 * product.
 */
package com.rennero.raymedi.webreporter.action;

import com.rennero.raymedi.webreporter.base.CoreAction;
import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class IndexAction extends CoreAction {
	private static final Logger logger = Logger.getLogger("IndexAction.class"); 

	@Override
	public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp) {
		String isMobile=(String) req.getSession().getAttribute("IS_MOBILE");
		
		if(InitWebReporterServlet.smartReportsEnabled){
			logger.log(Level.INFO,"SMART ENABLE +======================>is_MOBILE ===="+isMobile);
			// With smart reports on, mobile sessions go to mobile_package unless the base product
			// is DE in any case; DE mobile sessions fall through to gfc.
			if("true".equalsIgnoreCase(isMobile) && !"DE".equalsIgnoreCase(InitWebReporterServlet.base_product)){
				return mapping.findForward("mobile_package");
			}
			
			return mapping.findForward("gfc");
		}else{
			// IS_MOBILE is compared to "true" ignoring case, so a missing (null) attribute counts
			// as not mobile.
			if("true".equalsIgnoreCase(isMobile)){
				return mapping.findForward("mobile");
			}
			return mapping.findForward("default");
		}
	}

}
