/*
 * Builds each REST request the services need by pairing a string resource id for the path, an HTTP
 * method, a label string and the Gson-captured response type with one of several request classes.
 * Paged lists go through RestPageRequest with a page number, other replies through
 * RestListRequest, and operations with their own arguments through dedicated classes such as
 * RingoutRequest and UpdateExtensionRequest. Every method constructs a new request on each call,
 * so no request object is shared between calls.
 */
package com.ixlevan.android.service;

import com.google.gson.reflect.TypeToken;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.model.contact.Contact;
import com.ixlevan.android.model.i18n.LanguageRecord;
import com.ixlevan.android.model.phonenumber.NumberRecord;
import com.ixlevan.android.model.specialnumber.ServiceNumberRuleRecord;
import com.ixlevan.android.service.request.HttpRegisterRequest;
import com.ixlevan.android.service.request.RCCommentRestRequest;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.request.RestListRequest;
import com.ixlevan.android.service.request.RestPageRequest;
import com.ixlevan.android.service.request.RingoutRequest;
import com.ixlevan.android.service.request.UpdateExtensionRequest;
import com.ixlevan.android.service.response.AbstractResponse;
import com.ixlevan.android.service.response.AccountResponse;
import com.ixlevan.android.service.response.ClientInfoResponse;
import com.ixlevan.android.service.response.ExtensionInfoResponse;
import com.ixlevan.android.service.response.GetApiVersionResponse;
import com.ixlevan.android.service.response.PresenceResponse;
import com.ixlevan.android.service.response.RestHttpRegisterResponse;
import com.ixlevan.android.service.response.RestPageResponse;
import com.ixlevan.android.service.response.RingoutResponse;
import com.ixlevan.android.service.response.UpdateExtensionResponse;
import com.ringcentralapp.android.R;

import java.lang.reflect.Type;

public class RestRequestFactory implements IRequestFactory {

    public RcRestRequest<RestPageResponse<Contact>> createExtensionRequest(int pageNo) {
        // The anonymous TypeToken subclass keeps the full generic type RestPageResponse<Contact>;
        // a plain class literal would lose the Contact argument to erasure, and Gson would then
        // fill the list with untyped maps.
        Type extensionResponseType = new TypeToken<RestPageResponse<Contact>>() {
        }.getType();
        // pageNo is passed through unchanged, so the caller chooses which page this request
        // fetches.
        return new RestPageRequest<RestPageResponse<Contact>>(R.string.rest_path_extension_list, pageNo,
                extensionResponseType, RestRequest.HttpMethod.GET, "[RC]ExtensionListRequest");
    }

    @Override
    public RcRestRequest<ClientInfoResponse> createClientInfoRequest() {
        Type clientInfoType = new TypeToken<ClientInfoResponse>() {
        }.getType();
        // RestListRequest is used here with a non-paged response type, as in the account, API
        // version, extension info and presence builders.
        return new RestListRequest<ClientInfoResponse>(R.string.rest_path_get_client_info, clientInfoType, RestRequest.HttpMethod.GET, "[RC]ClientInfo");
    }

    @Override
    public RcRestRequest<AccountResponse> createAccountRequest() {
        Type accountType = new TypeToken<AccountResponse>() {
        }.getType();
        return new RestListRequest<AccountResponse>(R.string.rest_path_get_account, accountType, RestRequest.HttpMethod.GET, "[RC]account");
    }

    @Override
    public RcRestRequest<GetApiVersionResponse> createGetApiVersionRequest() {
        Type apiVersionType = new TypeToken<GetApiVersionResponse>() {
        }.getType();
        return new RestListRequest<GetApiVersionResponse>(R.string.rest_path_get_api_version, apiVersionType, RestRequest.HttpMethod.GET, "[RC]api_version");
    }

    @Override
    public RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> createServiceNumberRuleRequest(int pageNo) {
        Type serviceNumberRuleType = new TypeToken<RestPageResponse<ServiceNumberRuleRecord>>() {
        }.getType();
        return new RestPageRequest<RestPageResponse<ServiceNumberRuleRecord>>(R.string.rest_path_get_service_number_rule, pageNo,
                serviceNumberRuleType, RestRequest.HttpMethod.GET, "[RC]Service_number_rule");
    }

    @Override
    public RcRestRequest<RestPageResponse<NumberRecord>> createPhoneNumberRequest(int pageNo) {
        Type phoneNumberType = new TypeToken<RestPageResponse<NumberRecord>>() {
        }.getType();
        return new RestPageRequest<RestPageResponse<NumberRecord>>(R.string.rest_path_get_phone_number, pageNo, phoneNumberType,
                RestRequest.HttpMethod.GET, "[RC]phone_number");
    }

    @Override
    public RcRestRequest<RestHttpRegisterResponse> createHttpRegister(String deviceType) {
        Type httpRegisterType = new TypeToken<RestHttpRegisterResponse>() {
        }.getType();
        // Registration is built by HttpRegisterRequest with POST and no further arguments.
        return new HttpRegisterRequest<RestHttpRegisterResponse>(R.string.rest_path_http_register, httpRegisterType,
                RestRequest.HttpMethod.POST, "[RC]httpRegister");
    }

    @Override
    public RcRestRequest<RingoutResponse> createRingoutCallRequest(String fromNumber, String toNumber, String callerId, boolean handsFreeMode) {
        Type callerType = new TypeToken<RingoutResponse>() {
        }.getType();
        // Starting a call uses POST with both numbers, the caller id, the fixed integer 110 and
        // the caller's hands-free flag; the direct variant below sends 160 and false instead.
        return new RingoutRequest<RingoutResponse>(R.string.rest_path_create_ring_out, callerType, RestRequest.HttpMethod.POST, "[RC]ringout_create", fromNumber,
                toNumber, callerId, 110, handsFreeMode);
    }

	@Override
	public RcRestRequest<RingoutResponse> createRingoutStatusRequest() {
		Type type = new TypeToken<RingoutResponse>() {
		}.getType();
		// Status and cancel reuse the ringout creation path and pass none of the call arguments,
		// so they use the shorter RingoutRequest constructor; GET here reads the status.
		return new RingoutRequest<RingoutResponse>(R.string.rest_path_create_ring_out, type, RestRequest.HttpMethod.GET, "[RC]ringout_status");
	}

    @Override
    public RcRestRequest<RingoutResponse> createRingoutCancelRequest() {
        Type type = new TypeToken<RingoutResponse>() {
        }.getType();
        // Same path as the status request; DELETE is what makes this the cancel operation.
        return new RingoutRequest<RingoutResponse>(R.string.rest_path_create_ring_out, type, RestRequest.HttpMethod.DELETE, "[RC]ringout_cancel");
    }

    @Override
    public RcRestRequest<RingoutResponse> createRingoutDirectRequest(String fromNumber, String toNumber, String callerId) {
        Type type = new TypeToken<RingoutResponse>() {
        }.getType();
        // Uses its own path resource and always sends hands-free as false, so callers of this
        // builder have no hands-free choice.
        return new RingoutRequest<RingoutResponse>(R.string.rest_path_create_direct_ring_out, type, RestRequest.HttpMethod.POST, "[RC]ringout_direct", fromNumber,
                toNumber, callerId, 160, false);
    }

    @Override
    public RcRestRequest<ExtensionInfoResponse> createGetExtensionInfoRequest() {
        Type type = new TypeToken<ExtensionInfoResponse>() {
        }.getType();
        return new RestListRequest<ExtensionInfoResponse>(R.string.rest_path_get_extension_info, type, RestRequest.HttpMethod.GET, "[RC]extensionInfo");
    }

    @Override
    public RcRestRequest<PresenceResponse> createGetPresenceInfoRequest() {
        Type type = new TypeToken<PresenceResponse>() {
        }.getType();
        return new RestListRequest<PresenceResponse>(R.string.rest_path_get_presence, type, RestRequest.HttpMethod.GET, "[RC]presence");
    }

    @Override
    public RcRestRequest<RestPageResponse<LanguageRecord>> createLanguageListRequest(int pageNo) {
        Type type = new TypeToken<RestPageResponse<LanguageRecord>>() {
        }.getType();
        return new RestPageRequest<RestPageResponse<LanguageRecord>>(R.string.rest_path_get_language_list, pageNo, type, RestRequest.HttpMethod.GET, "[RC]language_list");
    }

    @Override
    public RcRestRequest<AbstractResponse> createSyncLanguageRequest() {
        Type type = new TypeToken<AbstractResponse>() {
        }.getType();
        // Language sync sends a PUT to the extension info path, the same resource the extension
        // info GET reads, and expects only the base response fields back.
        return new RCCommentRestRequest<AbstractResponse>(R.string.rest_path_get_extension_info, type, RestRequest.HttpMethod.PUT, "[RC]sync_language");
    }

    @Override
    public RcRestRequest<UpdateExtensionResponse> createUpdateExtensionRequest(String status) {
        Type type = new TypeToken<UpdateExtensionResponse>() {
        }.getType();
        // Also a PUT to the extension info path, but built by UpdateExtensionRequest, which is
        // given the caller's status string.
        return new UpdateExtensionRequest<UpdateExtensionResponse>(R.string.rest_path_get_extension_info, type, RestRequest.HttpMethod.PUT, "[RC]update_extension", status);
    }
}
