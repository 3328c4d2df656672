package unnamed;

import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class ResourceCloser {
    public static void closeQuietly(XmlResourceParser closable) throws Exception {
        if (closable instanceof AutoCloseable) {
            closable.close();
        } else if (closable instanceof ExecutorService) {
            ExecutorService executorService = (ExecutorService) closable;
            if (executorService != ForkJoinPool.commonPool()) {
                boolean isTerminated = executorService.isTerminated();
                if (!isTerminated) {
                    executorService.shutdown();
                    boolean interrupted = false;
                    while (!isTerminated) {
                        try {
                            isTerminated = executorService.awaitTermination(1, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interrupted) {
                                executorService.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else if (closable instanceof TypedArray) {
            ((TypedArray) closable).recycle();
        } else {
            throw new IllegalArgumentException();
        }
    }
}
