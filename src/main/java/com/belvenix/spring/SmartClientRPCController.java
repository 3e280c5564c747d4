/*
 * Exposes IDACall request processing as a Spring MVC controller.
 */
package com.belvenix.spring;

import com.belvenix.servlet.IDACall;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class SmartClientRPCController extends IDACall implements Controller {

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		processRequest(request, response);
		// A null ModelAndView tells Spring MVC that processRequest has already written the
		// response, so no view is rendered.
		return null;

	}

}
