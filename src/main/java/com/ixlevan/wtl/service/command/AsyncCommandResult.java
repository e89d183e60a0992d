/*
 * Concrete, public form of the logging result callbacks, adding no behaviour.
 */
package com.ixlevan.wtl.service.command;

public class AsyncCommandResult extends AbstractAsyncCommandResult {}
