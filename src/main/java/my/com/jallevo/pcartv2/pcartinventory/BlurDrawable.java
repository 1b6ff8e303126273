package my.com.jallevo.pcartv2.pcartinventory;

// Only the type of an unused field in f_plan.
public class BlurDrawable {
}
