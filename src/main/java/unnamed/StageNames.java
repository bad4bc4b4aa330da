package unnamed;

/**
 * Names and sizes of the seven tower types, and the story text TextScrollScreen scrolls before
 * stages 1 to 6 (the one before stage 6 closes the campaign).
 */
public final class StageNames {
    /**
     * towerNames[towerType][0] is the tower's name.
     */
    public static final String[][] towerNames = {
            {"弓箭塔"},
            {"天龙图腾"},
            {"投石车"},
            {"落雷塔"},
            {"神鹰图腾"},
            {"火焰塔"},
            {"神箭塔"}};

    /**
     * Cells a tower of each type covers: 1, or 4 (its cell, the two half a cell left and right one
     * row up, and the one two rows up). The tutorial's build cells show 4 for types 1 and 3.
     */
    public static final int[] towerSizes = {1, 4, 1, 4, 4, 1, 1};

    /**
     * stories[stage - 1] for stages 1 to 6.
     */
    public static final String[] stories = {
            "摩诃末的大军退去了，可华筝还在扎兰丁手里。郭靖来不及休整，带着兵马连夜追赶。扎兰丁回去必经一处险要的山谷，郭靖决定就在那里设下埋伏，一定要把华筝救回来。",
            "华筝平安回到了大营。没过多久，摩诃末亲率两万大军卷土重来，离大营已不到二十里。大汗把兵权全部交给了郭靖，丘处机也赶来出谋划策，华筝执意随军同行。一场大战就在眼前。",
            "摩诃末兵败身亡。为了给主人报仇，花剌子模的第一勇士阿拉卜带着八万铁骑直扑哲别把守的阵地。郭靖奉大汗之命，火速赶去与哲别会合。",
            "阿拉卜战死沙场，郭靖被大汗封为金刀驸马。扎兰丁却不肯罢休，暗中勾结罗刹国出兵。两路人马要会合，必须穿过拉克丝雪原。郭靖和华筝奉命守住这条要道，要在他们会合之前将其击溃。",
            "雪原一战，扎兰丁中计丧命。捷报还没送到，急报先到了：大汗被一支来历不明的军队围困在巴达哈伤，情势万分危急。郭靖和华筝马不停蹄，赶去解围。",
            "摩诃末终于倒下了，历时数年的西征到此结束。郭靖辞别大汗和华筝，决意回到中原，草原上的故事暂告一段落。恭喜你完成了全部战役！现在可以从主菜单进入“僵尸模式”，看看你能坚持多久。"};
}
