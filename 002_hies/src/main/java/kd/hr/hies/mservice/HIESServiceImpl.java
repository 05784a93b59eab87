package kd.hr.hies.mservice;

/**
 * Implementation registered as "IHIESService" in {@link kd.hr.hies.servicehelper.ServiceFactory}.
 * The project calls no method of this service, so it offers none.
 */
public class HIESServiceImpl {
}
