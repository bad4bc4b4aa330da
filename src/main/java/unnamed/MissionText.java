package unnamed;

/**
 * Texts of the mission panel for stages 0 to 5. Entries 1 and 2 belong to the two objectives whose
 * results are the progress bytes stage * 3 + 1 and stage * 3 + 2; entry 0 is the stage's title
 * and overall goal.
 */
public final class MissionText {
    /**
     * titles[stage][1] and [2] make the label beside each objective: each objective met adds 100
     * to the funds the next stage starts with (BattleScreen scene 20).
     */
    public static final String[][] titles = {
            {"守卫城池", "奖励：", "资金+100"},
            {"山谷设伏", "奖励：", "资金+100"},
            {"迎战大军", "奖励：", "资金+100"},
            {"勇士对决", "奖励：", "资金+100"},
            {"雪原阻击", "奖励：", "资金+100"},
            {"解围救驾", "奖励：", "资金+100"}};

    /**
     * descriptions[stage][1] and [2] say what each objective asks, as Tower, Soldier, StageScene
     * and GameManager.unlockStage decide it.
     */
    public static final String[][] descriptions = {
            {"守住城池，击退摩诃末的大军。",
                    "把天龙图腾升到三级，召来神雷劈断敌人的桥。",
                    "击败最后一波中亲自出马的摩诃末。"},
            {"在山谷设伏，救回华筝。",
                    "不让任何飞行的敌人到达出口。",
                    "击败最后一波中带走华筝的扎兰丁。"},
            {"击退摩诃末亲率的两万大军。",
                    "在第四波领头的敌将逃走之前击败他。",
                    "击败最后一波中亲自领兵的摩诃末。"},
            {"与哲别会合，挡住阿拉卜的铁骑。",
                    "把神鹰图腾升到最高的五级。",
                    "击败最后一波中的勇士阿拉卜。"},
            {"守住雪原，不让两路敌军会合。",
                    "不让任何一个罗刹援兵冲出雪原。",
                    "击败第八波中冲向华筝的扎兰丁。"},
            {"冲破包围，救出大汗。",
                    "击败最后一波中的摩诃末。",
                    "不让任何一个敌人冲出防线。"}};
}
