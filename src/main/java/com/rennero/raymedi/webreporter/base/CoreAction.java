package com.rennero.raymedi.webreporter.base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The base of the WebReporter's Struts actions: Struts runs execute, which hands the request to the action's executeAction.
 */
public abstract class CoreAction extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Every action goes through this one point. Its forward and its exceptions pass to Struts
		// unchanged.
		return executeAction(mapping, form, req, resp);
	}

	public abstract ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
