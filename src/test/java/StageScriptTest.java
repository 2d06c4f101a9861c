import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The scripts a stage queues at its start (StageEvents), as the battle's loading hands them on. */
public class StageScriptTest {

    @Test
    public void aBossWaveThatCallsInNoMoreEnemiesQueuesNoTalkForThem() {
        new InputState(null, DataTables.scriptStarts);
        // stage 16's map: its boss wave brings no second group
        BattleScreen.mapId = 32;
        StageEvents.dispatchStage();
        int talks = 0;
        for (Object node : (Vector) GameDriver.field(null, InputState.class, "nodes")) {
            GameEvent event = (GameEvent) node;
            if (event.type == -8) {
                assertEquals("the boss's talk", 8, event.value);
                talks++;
            }
            if (event.id == 32) {
                assertEquals("after the wait, the fight goes on", 34, event.next);
            }
        }
        assertEquals(1, talks);
    }
}
