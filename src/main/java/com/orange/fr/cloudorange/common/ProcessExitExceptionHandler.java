package com.orange.fr.cloudorange.common;

/** Service handling exceptions to exit the process. */
class ProcessExitExceptionHandler implements Thread.UncaughtExceptionHandler {

    /** Application. */
    final MyCo app;

    /**
     * Constructor.
     *
     * @param co Application.
     */
    ProcessExitExceptionHandler(final MyCo co) {
        this.app = co;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        // Logger information
        MyCo.logger.error("onCreate", "An uncaught exception is occurred => Stop process", throwable);

        // Stop process
        System.exit(2);
    }
}
