/*
 * Exercises a named in-process lock: it takes the lock, checks from a second thread that the lock
 * is really held, releases it, and reports each step as success or failure. Locks live in a static
 * map keyed by the lock-name field and shared by every instance in this JVM, so two runs with the
 * same name contend for the same ReentrantLock. Entries are never removed from the map.
 */
package kd.tmc.fbp.formplugin.tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * @Description 锁测试
 */
public class TmcLockToolImpl implements ITmcToolExecute {

    /**
     * One lock per name for the JVM's lifetime. computeIfAbsent gives concurrent first uses of a
     * name the same lock.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    @Override
    public void volidate(IFormView view, BeforeDoOperationEventArgs args) {
        TmcToolHelper.checkInputs(view, args, TmcToolHelper.LOCK_NAME);
    }

    /**
     * Takes the named lock, lets another thread try it while it is held, releases it, and shows
     * each step with its outcome. When the lock is already held elsewhere, only the first step shows.
     */
    @Override
    public void execute(IFormView view, AfterDoOperationEventArgs args) throws Exception {
        String name = TmcToolHelper.getText(view, TmcToolHelper.LOCK_NAME);
        ReentrantLock lock = LOCKS.computeIfAbsent(name, k -> new ReentrantLock());
        List<String> steps = new ArrayList<>();
        // tryLock does not wait. If another thread holds the lock now, locked is false and only
        // this first step is reported.
        boolean locked = lock.tryLock();
        steps.add(step(ResManager.loadKDString("加锁 %1$s：%2$s", "TmcLockToolImpl_0", TmcToolHelper.PROJECT, new Object[0]), name, locked));
        if (locked) {
            try {
                // A ReentrantLock is reentrant only for its owning thread, so the same tryLock
                // from a new thread fails while this thread holds it. other.get() blocks until
                // that attempt has finished.
                FutureTask<Boolean> other = new FutureTask<>(lock::tryLock);
                new Thread(other).start();
                steps.add(step(ResManager.loadKDString("另一线程加锁 %1$s：%2$s", "TmcLockToolImpl_1", TmcToolHelper.PROJECT, new Object[0]), name, other.get()));
            } finally {
                // The finally releases the lock even when waiting on the other thread throws, so
                // this thread never keeps it.
                lock.unlock();
            }
            // isLocked is true while any thread holds the lock, so a concurrent run taking it
            // right after unlock shows this step as a failure.
            steps.add(step(ResManager.loadKDString("释放锁 %1$s：%2$s", "TmcLockToolImpl_2", TmcToolHelper.PROJECT, new Object[0]), name, !lock.isLocked()));
        }
        TmcToolHelper.setResult(view, String.join("\n", steps));
    }

    /**
     * format takes %1$s for the lock name and %2$s for the localized outcome.
     */
    private static String step(String format, String name, boolean success) {
        String outcome = success ? ResManager.loadKDString("成功", "TmcLockToolImpl_3", TmcToolHelper.PROJECT, new Object[0])
                : ResManager.loadKDString("失败", "TmcLockToolImpl_4", TmcToolHelper.PROJECT, new Object[0]);
        return String.format(format, name, outcome);
    }
}
