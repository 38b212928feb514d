/*
 * Evaluates a SpEL expression against a method's arguments, exposing each argument as a variable
 * named after its parameter, and returns the result as a String. For example, the expression #id
 * with args {7} yields "7".
 */
package cn.teldeno.framework.core.utils;

import cn.teldeno.utils.StringUtils;
import cn.teldeno.utils.collections.CollectionUtils;

import java.lang.reflect.Method;

import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SpelUtil {
    /**
     * SpEL表达式解析
     * @param rootObject 根对象,可以是类对象
     * @param spel SpEL表达式
     * @param method 如果 spel 是方法表达式,则需要传递方法对象
     * @param args 如果 spel 是方法表达式,则需要传递方法参数列表
     * @return SpEL解析内容
     */
    public static String parse(Object rootObject, String spel,Method method,Object[] args) {
        if (StringUtils.isBlank(spel)) {
            return "";
        }

        // 获取被拦截方法参数名列表(使用Spring支持的类库)
        LocalVariableTableParameterNameDiscoverer discoverer =
                new LocalVariableTableParameterNameDiscoverer();
        String[] paraNameArr = discoverer.getParameterNames(method);
        // Parameter names come from the class file's local variable table; without them the
        // expression text is returned unevaluated. A blank expression has already returned an
        // empty string above.
        if(CollectionUtils.isEmpty(paraNameArr)){
            return spel;
        }

        // 使用SpEL进行key的解析
        ExpressionParser parser = new SpelExpressionParser();
        // SpEL上下文
        StandardEvaluationContext context = new MethodBasedEvaluationContext(rootObject,method,args,discoverer);
        // 把方法参数放入SpEL上下文中
        for (int i = 0; i < paraNameArr.length; i++) {
            // Assumes args has at least as many entries as there are parameter names.
            context.setVariable(paraNameArr[i], args[i]);
        }
        return parser.parseExpression(spel).getValue(context, String.class);
    }
}
