/*
 * Traces Spring async calls made inside a traced transaction. When tracing is on and the thread
 * has a context, it records the method, adds a Spring Async step carrying new child transaction
 * and step ids, and replaces the invocation with a wrapper that starts a child transaction around
 * the real call. Failures while preparing are logged, and the original method still runs.
 */
package org.springframework.aop.interceptor;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxChild;
import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.var.IntString;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LinkedMap;

@Weaving
public class AsyncExecutionInterceptor {

	/**
	 * Caches each method's trace name and its hash; setMax limits the cache to 213 entries.
	 */
	private static LinkedMap<Method, IntString> nameTable = new LinkedMap<Method, IntString>(513, 0.7f).setMax(213);
	/**
	 * Shared logging budget. Each check decrements it, and logging passes while the value is 30
	 * down to 0, so at most 31 messages are printed.
	 */
	static int errorCount = 30;

	static String prefix=null;

	public Object invoke(MethodInvocation invocation) throws Throwable {
		// the caller's invocation, which the wrapper built below runs
		final MethodInvocation callerInvocation = invocation;
		if(ConfTrace.trace_spring_async_annotation_enabled){
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null) {
				try {

					// A changed name prefix empties the cache so that names are rebuilt with the
					// new prefix.
					if(ConfTrace._has_changed_spring_async_annotation_name_prefix){
						nameTable.clear();
					}

					if(ConfTrace.trace_spring_async_annotation_mtrace_enabled){
						// mtid is assigned only while it is still 0, so an id that is already set
						// is kept.
						if (ctx.mtid == 0) {
							ctx.mtid = KeyGen.next();
							ctx.mtid_build_checked = true;
						}
					}

					Object thiz = invocation.getThis();
					IntString nn = nameTable.get(invocation.getMethod());
					if (nn == null) {
						nn = new IntString();
						// With prefix P and a target of class OrderService calling send, the name
						// is "P OrderService.send". A null target gives "P none.send".
						nn.v2 = (thiz == null ? ConfTrace.trace_spring_async_annotation_name_prefix+" none"
								: ConfTrace.trace_spring_async_annotation_name_prefix+" " + thiz.getClass().getSimpleName())
								+ "." + invocation.getMethod().getName();
						nn.v1 = HashUtil.hash(nn.v2);
						nameTable.put(invocation.getMethod(), nn);
					}

					TxMethod.method(ctx, nn.v1, nn.v2, 0);

					MessageStepX step = new MessageStepX();
					step.start_time = ctx.getElapsedTime();
					step.title = "Spring Async";

					int hash = HashUtil.hash(step.title);
					DataTextAgent.MESSAGE.add(hash, step.title);

					// childTxid and stepId go both into the step attributes and into the wrapper,
					// which links this step to the child transaction started later.
					long childTxid = KeyGen.next();
					step.desc = nn.v2 + "#" + childTxid;

					step.setAttr("ctxid", new DecimalValue(childTxid));
					step.setAttr("offset", new DecimalValue(ctx.getElapsedTime()));

					long stepId = KeyGen.next();
					step.setAttr("stepId", new DecimalValue(stepId));

					ctx.profile.add(step);

					final String asyncMethodName = nn.v2;

					invocation = new MethodInvocation() {
						public Object proceed() throws Throwable {
							TraceContext ctx1 = null;
							Throwable t = null;
							try {
								ctx1 = TxChild.startSpringAsync(ctx, asyncMethodName, stepId, childTxid);
							} catch (Throwable t1) {
								// If the child fails to start, the real call still runs.
								if (errorCount-- >= 0) {
									Logger.println("Spring Async", t1);
								}
							}
							try {
								return callerInvocation.proceed();
							} catch (Throwable t2) {
								t = t2;
								throw t2;
							} finally {
								try {
									if (ctx1 != null) {
										TxChild.endChild(ctx1, t);
									} else {
										TraceContextManager.detach();
									}
								} catch (Throwable t3) {
									if (errorCount-- >= 0) {
										Logger.println("Spring Async", t3);
									}
								}
							}
						}

						public Object getThis() {
							return callerInvocation.getThis();
						}

						public AccessibleObject getStaticPart() {
							return callerInvocation.getStaticPart();
						}

						public Object[] getArguments() {
							return callerInvocation.getArguments();
						}

						public Method getMethod() {
							return callerInvocation.getMethod();
						}
					};

				} catch (Throwable t) {
					if (errorCount-- >= 0) {
						Logger.println("Spring Async", t);
					}
				}
			}
		}
		// Runs on every path, after the invocation parameter may have been replaced by the
		// wrapper.
		return OriginMethod.callThrowable();
	}
}
