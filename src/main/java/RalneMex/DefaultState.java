package RalneMex;

class DefaultState extends StateBase {
}
