package dortano.messagebox;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 消息盒子启动类
 */
@SpringBootApplication
public class MessageBoxApplication {

    public static void main(String[] args) {
        SpringApplication.run(MessageBoxApplication.class, args);
    }
}
