/*
 * Declares one factory method per remote operation, each returning an RcRestRequest whose type
 * argument fixes what the reply is parsed into. Services receive an implementation through their
 * constructor, ask it for a request, attach callbacks and execute it, so replacing the
 * implementation changes every request without touching the services.
 */
package com.ixlevan.android.service;

import com.ixlevan.android.model.contact.Contact;
import com.ixlevan.android.model.i18n.LanguageRecord;
import com.ixlevan.android.model.phonenumber.NumberRecord;
import com.ixlevan.android.model.specialnumber.ServiceNumberRuleRecord;
import com.ixlevan.android.service.request.RcRestRequest;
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

public interface IRequestFactory {

	/**
	 * Each paged builder yields a request for a single page only, so fetching all pages takes one
	 * request per page number.
	 */
	RcRestRequest<RestPageResponse<Contact>> createExtensionRequest(int pageNo);

	RcRestRequest<ClientInfoResponse> createClientInfoRequest();

	RcRestRequest<AccountResponse> createAccountRequest();

	RcRestRequest<GetApiVersionResponse> createGetApiVersionRequest();

	RcRestRequest<RestPageResponse<ServiceNumberRuleRecord>> createServiceNumberRuleRequest(int pageNo);

	RcRestRequest<RestPageResponse<NumberRecord>> createPhoneNumberRequest(int pageNo);

	RcRestRequest<RestHttpRegisterResponse> createHttpRegister(String deviceType);

	/**
	 * The ringout group covers starting a call, polling its status, cancelling it and a direct
	 * variant that offers no hands-free choice.
	 */
	RcRestRequest<RingoutResponse> createRingoutCallRequest(String fromNumber, String toNumber, String callerId, boolean handsFreeMode);

	RcRestRequest<RingoutResponse> createRingoutStatusRequest();

	RcRestRequest<RingoutResponse> createRingoutCancelRequest();

	RcRestRequest<RingoutResponse> createRingoutDirectRequest(String fromNumber, String toNumber, String callerId);

	RcRestRequest<ExtensionInfoResponse> createGetExtensionInfoRequest();

	RcRestRequest<PresenceResponse> createGetPresenceInfoRequest();

	RcRestRequest<RestPageResponse<LanguageRecord>> createLanguageListRequest(int pageNo);

    /**
     * Typed with the bare AbstractResponse, so its reply carries no operation-specific fields.
     */
    RcRestRequest<AbstractResponse> createSyncLanguageRequest();

	RcRestRequest<UpdateExtensionResponse> createUpdateExtensionRequest(String status);
}
