package mivobex;

import org.junit.After;

// A test that runs the game thread leaves it suspended, so it waits without using the CPU.
public abstract class GameTest {
    protected GameDriver driver;

    /**
     * JUnit runs this after failed tests too.
     */
    @After
    public void park() {
        if (driver != null) {
            driver.park();
        }
    }
}
