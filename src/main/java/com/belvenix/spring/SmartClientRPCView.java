package com.belvenix.spring;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.rpc.RPCManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.web.servlet.View;

/**
 * Spring MVC view that sends the model's data back to the client as the response to the first RPC
 * request.
 */
public class SmartClientRPCView implements View {

	protected String dataProperty = "data";

	public void setDataProperty(String value) {
		dataProperty = value;
	}

	public String getDataProperty() {
		return dataProperty;
	}

	public String getContentType() {
		return null;
	}

	public void render(Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		RPCManager rpc = new RPCManager(request, response);


		DSResponse dsResponse = null;
        //If data (or some other Object) was passed directly into the model, wrap it in a DSResponse object
        //Otherwise allow RPCManager.send() to sensibly default
        if (model != null) {
        	Object data = model.get(dataProperty);
            // A DSResponse already in the model is not wrapped; it is sent as it is.
            if (!(data instanceof DSResponse)) {
                dsResponse = new DSResponse(null);
                dsResponse.setData(data);
            } else {
                dsResponse = (DSResponse) data;
            }

 
        } else {
        	dsResponse = new DSResponse(null);
        }
		
		// Only the first request in the RPC transaction is answered; an empty request list makes
		// this throw.
		DSRequest dsRequest = (DSRequest) rpc.getRequests().get(0);
		
		rpc.send(dsRequest, dsResponse);

	}

}
