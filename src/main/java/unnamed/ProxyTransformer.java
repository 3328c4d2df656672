package unnamed;

import com.agrohi.nomus.FilterService;

public final class ProxyTransformer implements Transformer {
    public final int kind;
    public final Object target;

    public ProxyTransformer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object transform(Object input) {
        int i = this.kind;
        Object target = this.target;
        switch (i) {
            case 0:
                return input == (BaseList) target ? "(this Collection)" : String.valueOf(input);
            default:
                FilterService filterService = (FilterService) target;
                String action = (String) input;
                action.getClass();
                filterService.handler.post(new ServiceActionTask(filterService, action));
                return UnitSingleton.INSTANCE;
        }
    }
}
